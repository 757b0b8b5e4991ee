package org.apache.wink.server.internal;

import java.net.URL;
import java.util.Collection;

/**
 * A JAX-RS 2.0 web endpoint patched to rescan its application path and classes.
 */
public interface JrJaxRsWebEndpoint {

  void jrRescan();

  /** True once after each rescan. */
  boolean isReloaded();

  /**
   * WinkEndpoint loads the class named by jrGetAppClassName through this loader.
   */
  ClassLoader jrGetAppContextClassLoader();

  Collection<URL> jrGetModuleRoots();

  String jrGetAppClassName();
}
