package io.rollout.remoteconfiguration.types;

import io.rollout.remoteconfiguration.RemoteConfiguration;

/**
 * Rox configuration for boolean values.
 *
 * @see RemoteConfiguration
 */
public class RoxConfigurationBool extends RemoteConfiguration<Boolean> {
  /**
   * Tags the value as BOOL so the base class handles it as a boolean.
   */
  public RoxConfigurationBool(Boolean internalValue) {
    super(internalValue, Type.BOOL);
  }
}
