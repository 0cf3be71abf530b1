package io.rollout.android.client;

/**
 * Hears each read of a flag's value.
 */
public interface FlagImpressionHandler {
    /**
     * Called on each read of a flag's value, with the value that read returned.
     */
    void onFlagImpression(FlagImpressionResults results);
}
