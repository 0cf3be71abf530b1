// Stand-in for the core library's FlagFreezeDispatcher (the real core can't be had): gives flags
// a freeze, and every flag registered later too.
package io.rollout.flags;

import io.rollout.utils.Pubsub;

import java.util.Collection;

public class FlagFreezeDispatcher {
    private final Freeze freeze;

    public FlagFreezeDispatcher(Pubsub<BaseVariant> variantsPubsub, final Freeze freeze) {
        this.freeze = freeze;
        variantsPubsub.subscribe(new Pubsub.Subscriber<BaseVariant>() {
            @Override
            public void onPublish(BaseVariant flag) {
                if (freeze != null) {
                    flag.setFreeze(freeze);
                }
            }
        });
    }

    public void dispatch(Collection<? extends BaseVariant> flags) {
        for (BaseVariant flag : flags) {
            flag.setFreeze(freeze);
        }
    }
}
