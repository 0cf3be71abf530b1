// Stand-in for the core library's ConfigurationFetchedHandler (the real core can't be had).
package io.rollout.client;

public interface ConfigurationFetchedHandler {
    /** Called after a configuration was fetched from the server and applied. */
    void onConfigurationFetched();
}
