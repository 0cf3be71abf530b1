// Stand-in for the core library's NetworkConfigurationsOptions (the real core can't be had): kept as given.
package io.rollout.client;

public class NetworkConfigurationsOptions {
}
