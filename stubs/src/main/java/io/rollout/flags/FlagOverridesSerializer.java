// Stand-in for the core library's FlagOverridesSerializer (the real core can't be had): overrides
// as a JSON object.
package io.rollout.flags;

import io.rollout.io.Serializer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FlagOverridesSerializer implements Serializer<Map<String, String>> {
    @Override
    public String serialize(Map<String, String> overrides) {
        return new JSONObject(overrides).toString();
    }

    @Override
    public Map<String, String> deserialize(String text) {
        Map<String, String> overrides = new HashMap<>();
        try {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                overrides.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            // a broken file holds no overrides
        }
        return overrides;
    }
}
