/*
 * Configures the SDK when the application is created: setup with a fixed key and options that
 * freeze values until the next launch, report another platform, record each flag impression and
 * count fetches. It then registers the ui container, sets a global context and a computed plan
 * property read from it. The static fields hand the Future, the impressions and the fetch count to
 * code that runs after onCreate.
 */
package io.rollout.example;

import android.app.Application;

import io.rollout.android.Rox;
import io.rollout.android.client.RoxOptions;
import io.rollout.client.ConfigurationFetchedHandler;
import io.rollout.client.CoreState;
import io.rollout.client.ImpressionHandler;
import io.rollout.configuration.RoxContainer;
import io.rollout.context.Context;
import io.rollout.flags.FlagImpression;
import io.rollout.flags.Freeze;
import io.rollout.flags.RoxStringBase;
import io.rollout.properties.CustomPropertyGeneratorWithContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * An app using the SDK: flags in the namespace "ui", kept until the next launch, a plan taken from
 * the global context as a computed property, a platform of its own.
 */
public class ExampleApplication extends Application {
    /**
     * Registered under ui, so these become ui.color and ui.fontSize; each first argument is the
     * default.
     */
    public static class Ui implements RoxContainer {
        public final RoxStringBase color = new RoxStringBase("red", new String[] { "red", "green", "blue" });
        public final RoxStringBase fontSize = new RoxStringBase("small", new String[] { "small", "large" });
    }

    public static final Ui ui = new Ui();
    /**
     * A copy-on-write list, so iterating it while an impression is added does not throw
     * ConcurrentModificationException.
     */
    public static final List<String> impressions = new CopyOnWriteArrayList<>();
    public static int fetches;
    public static Future<CoreState> state;

    @Override
    public void onCreate() {
        super.onCreate();
        state = Rox.setup(this, "example-key", new RoxOptions.Builder()
                .withFreeze(Freeze.UntilLaunch)
                .withPlatform("Android TV")
                .withImpressionHandler(new ImpressionHandler() {
                    @Override
                    public void onImpression(String flagName, FlagImpression impression) {
                        impressions.add(flagName + " = " + impression.getValue());
                    }
                })
                .withConfigurationFetchedHandler(new ConfigurationFetchedHandler() {
                    @Override
                    public void onConfigurationFetched() {
                        fetches++;
                    }
                })
                .build());
        Rox.register("ui", ui);
        Rox.setGlobalContext(new Context(Collections.<String, Object>singletonMap("plan", "pro")));
        // Returns the plan entry of the context it is given; with the global context set above
        // that is pro, which makes ui.fontSize large.
        Rox.setCustomComputedStringProperty("plan", new CustomPropertyGeneratorWithContext<String>() {
            @Override
            public String generateProperty(Context context) {
                return (String) context.get("plan");
            }
        });
    }
}
