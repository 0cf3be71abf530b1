// Stand-in for the core library's ImpressionHandler (the real core can't be had).
package io.rollout.client;

import io.rollout.flags.FlagImpression;

public interface ImpressionHandler {
    /** Hears each read of a flag's value. */
    void onImpression(String flagName, FlagImpression impression);
}
