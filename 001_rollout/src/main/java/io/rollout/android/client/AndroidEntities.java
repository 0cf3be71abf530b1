package io.rollout.android.client;

import io.rollout.client.EntitiesProvider;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.RoxStringBase;

/**
 * Makes the flags that the dynamic API reads by name.
 */
public class AndroidEntities implements EntitiesProvider {

    @Override
    public BaseVariant createFlag(String defaultValue) {
        // The default is also the only listed option, so a flag made here offers just that one
        // value.
        return new RoxStringBase(defaultValue, new String[] { defaultValue });
    }
}
