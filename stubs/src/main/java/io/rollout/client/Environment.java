// Stand-in for the core library's Environment (the real core can't be had).
package io.rollout.client;

public enum Environment {
    PRODUCTION,
    LOCAL,
    ANDROID_LOCAL
}
