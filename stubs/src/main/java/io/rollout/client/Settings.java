// Stand-in for the core library's Settings (the real core can't be had): what an SDK hands the core.
package io.rollout.client;

public interface Settings {
    String getRoxKey();

    String getWritableCachePath();

    Environment getRolloutEnvironment();

    boolean isCachingDisabled();

    default boolean shouldPerformPeriodicFetch() {
        return false;
    }

    default boolean shouldNotPerformPeriodicFetch() {
        return !shouldPerformPeriodicFetch();
    }

    default boolean shouldNotSendState() {
        return false;
    }

    default boolean shouldNotSendAnalytics() {
        return false;
    }

    default boolean isStateSenderCachingDisabled() {
        return false;
    }
}
