/*
 * Sets up the SDK when the app is created and registers one container of two string flags, each
 * given a default and its allowed values.
 */
package io.rollout.example;

import android.app.Application;

import io.rollout.android.Rox;
import io.rollout.configuration.RoxContainer;
import io.rollout.flags.RoxStringBase;

/**
 * An app using the SDK: a container of two flags.
 */
public class ExampleApplication extends Application {
    public static class Flags implements RoxContainer {
        public final RoxStringBase buttonColor = new RoxStringBase("red", new String[] { "red", "blue", "purple" });
        public final RoxStringBase checkoutFlow = new RoxStringBase("classic", new String[] { "classic", "express" });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Rox.setup(this);
        Rox.register(new Flags());
    }
}
