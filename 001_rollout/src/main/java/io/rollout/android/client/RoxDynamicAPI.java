package io.rollout.android.client;

import io.rollout.client.DynamicAPI;

/**
 * Reads flags by name, for flags that no container declares.
 */
public class RoxDynamicAPI {
    private final DynamicAPI dynamicAPI;

    public RoxDynamicAPI(DynamicAPI dynamicAPI) {
        this.dynamicAPI = dynamicAPI;
    }

    /**
     * Passes straight to the core DynamicAPI; this class adds nothing to the lookup.
     */
    public String getValue(String name, String defaultValue) {
        return dynamicAPI.getValue(name, defaultValue);
    }
}
