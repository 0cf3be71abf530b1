// Stand-in for the core library's FlagFreezeManager (the real core can't be had).
package io.rollout.flags;

public interface FlagFreezeManager {
    void unfreeze();

    void unfreeze(String namespace);

    void unfreeze(Freeze freeze);
}
