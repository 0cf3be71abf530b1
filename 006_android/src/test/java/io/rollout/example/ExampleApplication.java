/*
 * Sets up the SDK with Freeze.UntilLaunch as the app is created, counts fetches and records each
 * impression as text, registers two containers under the namespaces "ui" and "checkout", and sets
 * the custom properties tier and region. The containers and counters are static, so RunExample can
 * read them after Robolectric has created the app.
 */
package io.rollout.example;

import android.app.Application;

import io.rollout.android.Rox;
import io.rollout.android.client.FlagImpressionHandler;
import io.rollout.android.client.FlagImpressionResults;
import io.rollout.android.client.RoxOptions;
import io.rollout.client.ConfigurationFetchedHandler;
import io.rollout.configuration.RoxContainer;
import io.rollout.flags.Freeze;
import io.rollout.flags.RoxStringBase;
import io.rollout.properties.CustomPropertyGenerator;
import io.rollout.remoteconfiguration.types.RoxConfigurationString;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app using the SDK: flags in the namespaces "ui" and "checkout", values kept until the next
 * launch, a tier and a computed region as custom properties.
 */
public class ExampleApplication extends Application {
    public static class Ui implements RoxContainer {
        public final RoxStringBase color = new RoxStringBase("red", new String[] { "red", "green", "blue" });
        public final RoxStringBase size = new RoxStringBase("small", new String[] { "small", "large" });
        /**
         * A remote configuration, not a flag: its value comes from "remoteConfigurations", with
         * "Hello" as its default.
         */
        public final RoxConfigurationString title = new RoxConfigurationString("Hello");
    }

    public static class Checkout implements RoxContainer {
        public final RoxStringBase payment = new RoxStringBase("cash", new String[] { "cash", "card", "sepa" });
    }

    public static final Ui ui = new Ui();
    public static final Checkout checkout = new Checkout();
    /**
     * Iteration walks a snapshot, so an impression added while RunExample loops over the list does
     * not throw.
     */
    public static final List<String> impressions = new CopyOnWriteArrayList<>();
    public static int fetches;

    @Override
    public void onCreate() {
        super.onCreate();
        Rox.setup(this, new RoxOptions.Builder()
                .withFreeze(Freeze.UntilLaunch)
                .withConfigurationFetchedHandler(new ConfigurationFetchedHandler() {
                    @Override
                    public void onConfigurationFetched() {
                        fetches++;
                    }
                })
                .withFlagImpressionHandler(new FlagImpressionHandler() {
                    @Override
                    public void onFlagImpression(FlagImpressionResults results) {
                        // A value without an experiment prints as, for example, "blue (experiment:
                        // null)".
                        impressions.add(results.getValue() + " (experiment: " + results.getExperiment() + ")");
                    }
                })
                .build());
        Rox.register("ui", ui);
        Rox.register("checkout", checkout);
        // With tier "gold" the server rule turns ui.size to "large".
        Rox.setCustomStringProperty("tier", "gold");
        // The generator is asked again at each evaluation and always answers "eu", which makes
        // checkout.payment "sepa" under the server rule.
        Rox.setCustomComputedStringProperty("region", new CustomPropertyGenerator<String>() {
            @Override
            public String generateProperty() {
                return "eu";
            }
        });
    }
}
