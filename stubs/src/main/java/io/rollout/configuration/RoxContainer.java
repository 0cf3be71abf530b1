// Stand-in for the core library's RoxContainer (the real core can't be had): a class whose fields
// are flags and remote configurations.
package io.rollout.configuration;

public interface RoxContainer {
}
