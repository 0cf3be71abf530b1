// Stand-in for the core library's Storage (the real core can't be had).
package io.rollout.io;

public interface Storage {
    StorageEntry<String> getTargetGroupStorage();

    StorageEntry<String> getConfigurationStorage();
}
