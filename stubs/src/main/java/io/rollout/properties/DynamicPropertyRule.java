// Stand-in for the core library's DynamicPropertyRule (the real core can't be had): answers for a
// property that a rule names and nobody set.
package io.rollout.properties;

import io.rollout.context.Context;

public interface DynamicPropertyRule {
    Object invoke(String propertyName, Context context);
}
