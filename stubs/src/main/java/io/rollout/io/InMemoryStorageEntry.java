// Stand-in for the core library's InMemoryStorageEntry (the real core can't be had).
package io.rollout.io;

public class InMemoryStorageEntry<T> implements StorageEntry<T> {
    private T value;

    @Override
    public T read() {
        return value;
    }

    @Override
    public void write(T value) {
        this.value = value;
    }
}
