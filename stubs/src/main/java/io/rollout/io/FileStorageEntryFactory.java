// Stand-in for the core library's FileStorageEntryFactory (the real core can't be had): entries
// are files under one path.
package io.rollout.io;

import java.io.File;

public class FileStorageEntryFactory implements StorageEntryFactory {
    private final String path;

    public FileStorageEntryFactory(String path) {
        this.path = path;
    }

    @Override
    public <T> StorageEntry<T> createEntry(String directory, String name, final Serializer<T> serializer) {
        final ObjectsArchive archive = new ObjectsArchive(name, new File(path, directory).getPath());
        return new StorageEntry<T>() {
            @Override
            public T read() {
                String text = archive.read();
                return text == null || serializer == null ? (T) text : serializer.deserialize(text);
            }

            @Override
            public void write(T value) {
                archive.write(serializer == null ? (String) value : serializer.serialize(value));
            }
        };
    }
}
