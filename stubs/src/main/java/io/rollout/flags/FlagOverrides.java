// Stand-in for the core library's FlagOverrides (the real core can't be had).
package io.rollout.flags;

public interface FlagOverrides {
    boolean hasOverride(String flagName);

    String getOverride(String flagName);

    void setOverride(String flagName, String value);

    void clearOverride(String flagName);

    void clearOverrides();
}
