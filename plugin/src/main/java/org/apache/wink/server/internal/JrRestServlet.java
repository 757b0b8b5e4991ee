package org.apache.wink.server.internal;

/**
 * A Wink RestServlet patched to rebuild its request processor when its application changes.
 */
public interface JrRestServlet {

  /**
   * WinkHelper keys its state by identity, so servlets with equal identities share one helper.
   */
  WinkServletIdentity jrGetWinkServletIdentity();
}
