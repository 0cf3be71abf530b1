// Stand-in for the core library's RemoteConfigurationFreezeDispatcher (the real core can't be
// had): gives remote configurations a freeze kind, and every one registered later too.
package io.rollout.remoteconfiguration;

import io.rollout.flags.Freeze;
import io.rollout.utils.Pubsub;

import java.util.Collection;

public class RemoteConfigurationFreezeDispatcher {
    private final Freeze freeze;

    public RemoteConfigurationFreezeDispatcher(Pubsub<RemoteConfigurationBase<?>> pubsub, final Freeze freeze) {
        this.freeze = freeze;
        pubsub.subscribe(new Pubsub.Subscriber<RemoteConfigurationBase<?>>() {
            @Override
            public void onPublish(RemoteConfigurationBase<?> configuration) {
                if (freeze != null) {
                    configuration.setFreeze(freeze);
                }
            }
        });
    }

    public void dispatch(Collection<RemoteConfigurationBase<?>> configurations) {
        for (RemoteConfigurationBase<?> configuration : configurations) {
            configuration.setFreeze(freeze);
        }
    }
}
