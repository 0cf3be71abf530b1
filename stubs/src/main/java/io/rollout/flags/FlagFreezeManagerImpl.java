// Stand-in for the core library's FlagFreezeManagerImpl (the real core can't be had): freezes the
// repository's flags and releases them by namespace or by kind.
package io.rollout.flags;

import io.rollout.utils.Pubsub;

public class FlagFreezeManagerImpl implements FlagFreezeManager {
    private final FeatureFlagsRepository repository;

    public FlagFreezeManagerImpl(FeatureFlagsRepository repository, Pubsub<BaseVariant> variantsPubsub, Freeze freeze) {
        this.repository = repository;
        new FlagFreezeDispatcher(variantsPubsub, freeze).dispatch(freeze == null ? java.util.Collections.<BaseVariant>emptyList() : repository.getAllFlags().values());
    }

    @Override
    public void unfreeze() {
        unfreeze((String) null);
    }

    @Override
    public void unfreeze(String namespace) {
        for (BaseVariant flag : repository.<BaseVariant>getFlagsForNamespace(namespace)) {
            flag.unfreeze();
        }
    }

    @Override
    public void unfreeze(Freeze freeze) {
        for (BaseVariant flag : repository.getAllFlags().values()) {
            if (flag.getFreeze() == freeze) {
                flag.unfreeze();
            }
        }
    }
}
