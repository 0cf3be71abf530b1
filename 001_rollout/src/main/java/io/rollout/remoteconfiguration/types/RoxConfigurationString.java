package io.rollout.remoteconfiguration.types;

import io.rollout.remoteconfiguration.RemoteConfiguration;

/**
 * Rox configuration for string values.
 *
 * @see RemoteConfiguration
 */
public class RoxConfigurationString extends RemoteConfiguration<String> {
  /**
   * Tags the value as STRING so the base class handles it as a string.
   */
  public RoxConfigurationString(String internalValue) {
    super(internalValue, Type.STRING);
  }
}
