/*
 * Sets up the SDK when the application is created, registers one Flags container and reads a flag
 * of the checkout namespace through the dynamic API; the tests repeat these same three steps.
 */
package io.rollout.example;

import android.app.Application;

import io.rollout.android.Rox;
import io.rollout.configuration.RoxContainer;
import io.rollout.flags.RoxStringBase;
import io.rollout.remoteconfiguration.types.RoxConfigurationBool;
import io.rollout.remoteconfiguration.types.RoxConfigurationDouble;
import io.rollout.remoteconfiguration.types.RoxConfigurationInt;
import io.rollout.remoteconfiguration.types.RoxConfigurationString;

/**
 * An app using the SDK: a container of flags and remote configurations, and a flag of the
 * "checkout" namespace read through the dynamic API.
 */
public class ExampleApplication extends Application {
    /**
     * Each field's first argument is its default; the string flags also list the values that can
     * be chosen for them, such as red, blue and purple for buttonColor.
     */
    public static class Flags implements RoxContainer {
        public final RoxStringBase buttonColor = new RoxStringBase("red", new String[] { "red", "blue", "purple" });
        public final RoxStringBase showHTTPBanner = new RoxStringBase("no", new String[] { "no", "yes" });
        public final RoxConfigurationBool darkMode = new RoxConfigurationBool(false);
        public final RoxConfigurationInt retries = new RoxConfigurationInt(1);
        public final RoxConfigurationDouble discount = new RoxConfigurationDouble(0.0);
        public final RoxConfigurationString title = new RoxConfigurationString("Hello");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Rox.setup(this);
        Rox.register(new Flags());
        Rox.dynamicAPI().getValue("checkout.paymentMethod", "cash");
    }
}
