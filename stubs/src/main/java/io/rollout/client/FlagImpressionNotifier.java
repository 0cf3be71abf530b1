// Stand-in for the core library's FlagImpressionNotifier (the real core can't be had).
package io.rollout.client;

import io.rollout.flags.FlagImpression;

public interface FlagImpressionNotifier {
    void onFlagImpression(FlagImpression flagImpression);
}
