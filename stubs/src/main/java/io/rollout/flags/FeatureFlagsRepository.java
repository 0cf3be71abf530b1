// Stand-in for the core library's FeatureFlagsRepository (the real core can't be had): the
// registered flags by name, safe to read while a background setup releases them.
package io.rollout.flags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class FeatureFlagsRepository {
    private final Map<String, BaseVariant> flags = new ConcurrentSkipListMap<>();

    public void addFlag(BaseVariant flag) {
        flags.put(flag.getName(), flag);
    }

    public Map<String, BaseVariant> getAllFlags() {
        return flags;
    }

    public BaseVariant getFeatureFlagByName(String name) {
        return flags.get(name);
    }

    /** The flags of a namespace, or every flag for null. */
    public <T extends BaseVariant> Collection<T> getFlagsForNamespace(String namespace) {
        List<T> result = new ArrayList<>();
        for (BaseVariant flag : flags.values()) {
            if (namespace == null || namespace.equals(flag.getNamespace())) {
                result.add((T) flag);
            }
        }
        return result;
    }
}
