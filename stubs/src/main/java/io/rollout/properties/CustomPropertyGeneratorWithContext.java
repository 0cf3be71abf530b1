// Stand-in for the core library's CustomPropertyGeneratorWithContext (the real core can't be had).
package io.rollout.properties;

import io.rollout.context.Context;

public interface CustomPropertyGeneratorWithContext<T> {
    /** The context is the global one merged with the reading call's. */
    T generateProperty(Context context);
}
