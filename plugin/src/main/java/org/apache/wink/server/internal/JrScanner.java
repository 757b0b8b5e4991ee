package org.apache.wink.server.internal;

import java.util.Set;

/**
 * Adds the names of the provider and path classes it finds to the given set.
 */
public interface JrScanner {

  /**
   * The set is only added to. Names already in it are kept.
   */
  void rescan(Set<String> providerAndPathClassNames);
}
