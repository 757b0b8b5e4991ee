package org.apache.wink.server.internal;

/**
 * Endpoint info whose provider and path classes an attached scanner can rescan.
 */
public interface JrEndpoint {

  /**
   * WinkEndpoint implements JrScanner, so it can be handed in here.
   */
  void setScanner(JrScanner jrScanner);

  void rescan();
}
