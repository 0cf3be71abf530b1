// Stand-in for the core library's FeatureFlagsSetter (the real core can't be had): holds the
// overrides that flag reads and the flags screen use.
package io.rollout.flags;

import io.rollout.client.Core;
import io.rollout.io.InMemoryStorageEntry;

public class FeatureFlagsSetter {
    private FlagOverrides overrides;

    /** The overrides made last; kept in memory until an SDK makes its own. */
    public FlagOverrides getOverrides() {
        if (overrides == null) {
            new FlagOverridesImpl(Core.getFeatureFlagsRepository(), Core.getVariantsPubsub(), new InMemoryStorageEntry<>(), null);
        }
        return overrides;
    }

    void setOverrides(FlagOverrides overrides) {
        this.overrides = overrides;
    }
}
