// Stand-in for the core library's storage entry (the real core can't be had): one stored value.
package io.rollout.io;

public interface StorageEntry<T> {
    /** The stored value, or null when nothing is stored. */
    T read();

    void write(T value);
}
