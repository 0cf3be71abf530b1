// Stand-in for the core library's publish/subscribe helper (the real core can't be had): tells
// subscribers of each flag or remote configuration that is registered.
package io.rollout.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Pubsub<T> {
    public interface Subscriber<T> {
        void onPublish(T item);
    }

    private final List<Subscriber<T>> subscribers = new CopyOnWriteArrayList<>();

    public void subscribe(Subscriber<T> subscriber) {
        subscribers.add(subscriber);
    }

    public void publish(T item) {
        for (Subscriber<T> subscriber : subscribers) {
            subscriber.onPublish(item);
        }
    }
}
