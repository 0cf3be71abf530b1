// Stand-in for the core library's StorageEntryFactory (the real core can't be had).
package io.rollout.io;

public interface StorageEntryFactory {
    /** An entry named `name` in `directory`; a null serializer keeps text as it is. */
    <T> StorageEntry<T> createEntry(String directory, String name, Serializer<T> serializer);
}
