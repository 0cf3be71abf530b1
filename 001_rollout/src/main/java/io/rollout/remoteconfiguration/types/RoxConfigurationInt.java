package io.rollout.remoteconfiguration.types;

import io.rollout.remoteconfiguration.RemoteConfiguration;

/**
 * Rox configuration for integer values.
 *
 * @see RemoteConfiguration
 */
public class RoxConfigurationInt extends RemoteConfiguration<Integer> {
  /**
   * Tags the value as INT so the base class handles it as an integer.
   */
  public RoxConfigurationInt(Integer internalValue) {
    super(internalValue, Type.INT);
  }
}
