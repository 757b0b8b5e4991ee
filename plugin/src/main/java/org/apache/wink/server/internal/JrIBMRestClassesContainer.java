package org.apache.wink.server.internal;

import java.util.Set;

/**
 * Holds the resource and provider classes an IBM servlet serves; updates only add to them.
 */
public interface JrIBMRestClassesContainer {

  /**
   * Classes already held stay, so an empty set changes nothing.
   */
  void updateScannedClasses(Set<Class<?>> classes);
}
