// Stand-in for the core library's EntitiesProvider (the real core can't be had): makes the flags
// that the dynamic API evaluates by name.
package io.rollout.client;

import io.rollout.flags.BaseVariant;

public interface EntitiesProvider {
    BaseVariant createFlag(String defaultValue);
}
