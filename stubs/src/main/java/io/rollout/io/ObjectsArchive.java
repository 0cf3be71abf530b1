// Stand-in for the core library's ObjectsArchive (the real core can't be had): text kept in one
// file, `directory/name`.
package io.rollout.io;

import io.rollout.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ObjectsArchive implements StorageEntry<String> {
    private final File file;

    public ObjectsArchive(String name, String directory) {
        this.file = new File(directory, name);
    }

    @Override
    public String read() {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            Logging.getLogger().error("could not read " + file, e);
            return null;
        }
    }

    @Override
    public void write(String value) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logging.getLogger().error("could not write " + file, e);
        }
    }
}
