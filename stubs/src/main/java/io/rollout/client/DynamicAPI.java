// Stand-in for the core library's DynamicAPI (the real core can't be had): flags read by name.
package io.rollout.client;

import io.rollout.flags.BaseVariant;

public class DynamicAPI {
    private final EntitiesProvider entities;

    DynamicAPI(EntitiesProvider entities) {
        this.entities = entities;
    }

    /** The value of the flag with this name; a flag not registered yet is made with the default. */
    public String getValue(String name, String defaultValue) {
        BaseVariant flag = Core.getFeatureFlagsRepository().getFeatureFlagByName(name);
        if (flag == null) {
            flag = entities.createFlag(defaultValue);
            Core.getInstance().addFlag(name, flag);
        }
        return flag.getValue();
    }
}
