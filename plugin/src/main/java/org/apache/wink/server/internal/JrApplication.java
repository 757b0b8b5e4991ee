package org.apache.wink.server.internal;

import javax.ws.rs.core.Application;

/**
 * An application proxy that hands out the application it wraps.
 */
public interface JrApplication {

  /**
   * Returns the Application this proxy stands in for.
   */
  Application jrGetWrappedApplication();
}
