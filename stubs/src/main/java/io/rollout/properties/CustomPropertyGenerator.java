// Stand-in for the core library's CustomPropertyGenerator (the real core can't be had).
package io.rollout.properties;

public interface CustomPropertyGenerator<T> {
    T generateProperty();
}
