/*
 * Reads only ExampleApplication's static containers and counters, and resets the Rig in finally so
 * the server and SDK state are cleared even if a print throws.
 */
package io.rollout.example;

import android.app.Activity;

import io.rollout.android.Rox;
import io.rollout.testing.Rig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the server stand-in, lets Robolectric create ExampleApplication from its manifest, brings
 * an activity to the foreground and prints the values from the embedded configuration, after the
 * fetch, and after Rox.unfreeze().
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    /**
     * The same rules as in RoxTest, without "ui.platform".
     */
    static final String SERVER_CONFIGURATION = "{\"flags\": {\"ui.color\": \"blue\","
            + " \"ui.size\": {\"property\": \"tier\", \"values\": {\"gold\": \"large\"}},"
            + " \"ui.banner\": \"on\","
            + " \"checkout.payment\": {\"property\": \"region\", \"values\": {\"eu\": \"sepa\"}, \"experiment\": \"payments\"}},"
            + " \"remoteConfigurations\": {\"ui.title\": \"Hello from the server\"}}";

    @Test
    public void run() throws Exception {
        Rig.serve(SERVER_CONFIGURATION);
        try {
            // Before any activity starts, no fetch has run and the values come from the shipped
            // configuration.
            print("embedded configuration", false);
            Robolectric.buildActivity(Activity.class).setup();
            System.out.println("fetches: " + ExampleApplication.fetches);
            // Under Freeze.UntilLaunch the flags are expected to keep their earlier values here,
            // while the fetch count shows the fetch happened.
            print("after the fetch", true);
            Rox.unfreeze();
            // Only after unfreeze do the fetched values, such as ui.color "blue", show.
            print("after Rox.unfreeze()", true);
            System.out.println("impressions:");
            for (String impression : ExampleApplication.impressions) {
                System.out.println("  " + impression);
            }
        } finally {
            Rig.reset();
        }
    }

    private static void print(String stage, boolean withBanner) {
        System.out.println(stage + ":");
        System.out.println("  ui.color = " + ExampleApplication.ui.color.getValue());
        System.out.println("  ui.size = " + ExampleApplication.ui.size.getValue());
        System.out.println("  ui.title = " + ExampleApplication.ui.title.getValue());
        System.out.println("  checkout.payment = " + ExampleApplication.checkout.payment.getValue());
        // Only the later stages print the banner, which is read by name through the dynamic API
        // with "off" as the default.
        if (withBanner) {
            System.out.println("  ui.banner (dynamic API) = " + Rox.dynamicAPI().getValue("ui.banner", "off"));
        }
    }
}
