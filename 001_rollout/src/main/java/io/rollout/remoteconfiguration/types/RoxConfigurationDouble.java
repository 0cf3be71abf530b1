package io.rollout.remoteconfiguration.types;

import io.rollout.remoteconfiguration.RemoteConfiguration;

/**
 * Rox configuration for double values.
 *
 * @see RemoteConfiguration
 */
public class RoxConfigurationDouble extends RemoteConfiguration<Double> {
  /**
   * Tags the value as DOUBLE so the base class handles it as a double.
   */
  public RoxConfigurationDouble(Double internalValue) {
    super(internalValue, Type.DOUBLE);
  }
}
