// Stand-in for the core library's TargetGroupLinkArchiver (the real core can't be had): the target
// groups this device joined, one link id a line.
package io.rollout.experiments;

import io.rollout.io.StorageEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TargetGroupLinkArchiver {
    private final StorageEntry<String> archive;

    public TargetGroupLinkArchiver(StorageEntry<String> archive) {
        this.archive = archive;
    }

    public synchronized void addTargetGroupLink(String linkId) {
        List<String> links = getTargetGroupLinks();
        if (!links.contains(linkId)) {
            links.add(linkId);
            archive.write(String.join("\n", links));
        }
    }

    public synchronized List<String> getTargetGroupLinks() {
        String text = archive.read();
        return text == null || text.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(text.split("\n")));
    }
}
