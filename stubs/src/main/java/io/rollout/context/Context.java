// Stand-in for the core library's Context (the real core can't be had): values by key.
package io.rollout.context;

import java.util.HashMap;
import java.util.Map;

public class Context {
    private final Map<String, Object> values;

    public Context(Map<String, Object> values) {
        this.values = values != null ? values : new HashMap<String, Object>();
    }

    public Object get(String key) {
        return values.get(key);
    }
}
