// Stand-in for the core library's FlagOverridesImpl (the real core can't be had): overrides kept
// in a storage entry; the one made last is the one flag reads use.
package io.rollout.flags;

import io.rollout.client.Core;
import io.rollout.io.StorageEntry;
import io.rollout.utils.Pubsub;

import java.util.HashMap;
import java.util.Map;

public class FlagOverridesImpl implements FlagOverrides {
    private final StorageEntry<Map<String, String>> entry;
    private final Map<String, String> values = new HashMap<>();

    public FlagOverridesImpl(FeatureFlagsRepository repository, Pubsub<BaseVariant> variantsPubsub,
                             StorageEntry<Map<String, String>> entry, FlagFreezeManager freezeManager) {
        this.entry = entry;
        Map<String, String> stored = entry.read();
        if (stored != null) {
            values.putAll(stored);
        }
        Core.getInstance().getFeatureFlagsSetter().setOverrides(this);
    }

    @Override
    public synchronized boolean hasOverride(String flagName) {
        return values.containsKey(flagName);
    }

    @Override
    public synchronized String getOverride(String flagName) {
        return values.get(flagName);
    }

    @Override
    public synchronized void setOverride(String flagName, String value) {
        values.put(flagName, value);
        entry.write(values);
    }

    @Override
    public synchronized void clearOverride(String flagName) {
        values.remove(flagName);
        entry.write(values);
    }

    @Override
    public synchronized void clearOverrides() {
        values.clear();
        entry.write(values);
    }
}
