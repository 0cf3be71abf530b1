// Stand-in for the core library's StorageImpl (the real core can't be had).
package io.rollout.io;

public class StorageImpl implements Storage {
    private final StorageEntry<String> targetGroups;
    private final StorageEntry<String> configuration;

    public StorageImpl(StorageEntryFactory factory) {
        targetGroups = factory.createEntry("io.rollout", "targetGroupLinks", null);
        configuration = factory.createEntry("io.rollout", "configuration", null);
    }

    @Override
    public StorageEntry<String> getTargetGroupStorage() {
        return targetGroups;
    }

    @Override
    public StorageEntry<String> getConfigurationStorage() {
        return configuration;
    }
}
