package org.apache.wink.server.internal;

/**
 * A DeploymentConfiguration that knows the identity of the servlet it was created for.
 */
public interface JrDeploymentConfiguration {

  /**
   * WinkHelper keys its per-servlet state by this identity.
   */
  void jrSetWinkServletIdentity(WinkServletIdentity identity);

  WinkServletIdentity jrGetWinkServletIdentity();
}
