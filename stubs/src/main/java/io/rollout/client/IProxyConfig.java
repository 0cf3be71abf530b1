// Stand-in for the core library's IProxyConfig (the real core can't be had): kept as given.
package io.rollout.client;

public interface IProxyConfig {
}
