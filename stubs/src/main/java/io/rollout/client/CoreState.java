// Stand-in for the core library's CoreState (the real core can't be had).
package io.rollout.client;

public enum CoreState {
    Initial,
    SetUp
}
