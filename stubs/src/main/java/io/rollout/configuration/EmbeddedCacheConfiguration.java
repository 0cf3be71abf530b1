// Stand-in for the core library's EmbeddedCacheConfiguration (the real core can't be had): the
// configuration an app ships, and where fetched ones are cached.
package io.rollout.configuration;

import io.rollout.io.StorageEntry;

public class EmbeddedCacheConfiguration {
    private final byte[] configuration;
    private final StorageEntry<String> cache;

    public EmbeddedCacheConfiguration(byte[] configuration, StorageEntry<String> cache) {
        this.configuration = configuration;
        this.cache = cache;
    }

    public byte[] getConfiguration() {
        return configuration;
    }

    public StorageEntry<String> getCache() {
        return cache;
    }
}
