// Stand-in for the core library's serializer (the real core can't be had): a value as stored text.
package io.rollout.io;

public interface Serializer<T> {
    String serialize(T value);

    T deserialize(String text);
}
