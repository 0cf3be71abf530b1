// Stand-in for the core library's Client (the real core can't be had): fetches and releases frozen
// values for the SDK.
package io.rollout.client;

import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;
import io.rollout.flags.Freeze;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Client {
    private final Core core;
    private final FeatureFlagsRepository featureFlagsRepository;
    private final FeatureFlagsSetter featureFlagsSetter;

    Client(Core core) {
        this.core = core;
        this.featureFlagsRepository = Core.getFeatureFlagsRepository();
        this.featureFlagsSetter = core.getFeatureFlagsSetter();
    }

    public void setup() {
        setup(true);
    }

    /** Fetches the configuration, first taking up the cached copy again when asked. */
    public void setup(boolean loadCache) {
        if (loadCache) {
            core.loadCachedConfiguration();
        }
        core.fetchConfiguration();
    }

    public void unfreeze() {
        unfreeze(null, null);
    }

    public void unfreeze(String namespace) {
        unfreeze(namespace, null);
    }

    /** Releases the frozen values of a namespace (null: all) whose freeze is this kind (null: any). */
    public void unfreeze(String namespace, Freeze freeze) {
        for (BaseVariant flag : getFlags(namespace)) {
            if (freeze == null || flag.getFreeze() == freeze) {
                flag.unfreeze();
            }
        }
        for (RemoteConfigurationBase<?> configuration : getRemoteConfigurations(namespace)) {
            if (freeze == null || configuration.getFreeze() == freeze) {
                configuration.unfreeze();
            }
        }
    }

    public Collection<BaseVariant> getFlags(String namespace) {
        return featureFlagsRepository.getFlagsForNamespace(namespace);
    }

    public Collection<RemoteConfigurationBase<?>> getRemoteConfigurations(String namespace) {
        List<RemoteConfigurationBase<?>> result = new ArrayList<>();
        for (RemoteConfigurationBase<?> configuration : core.getRemoteConfigurations()) {
            if (namespace == null || namespace.equals(configuration.getNamespace())) {
                result.add(configuration);
            }
        }
        return result;
    }
}
