/*
 * Runs two pairing flows against one configuration and prints the requests and flag values after
 * each, so they can be read from the test output. Robolectric creates the application itself here,
 * with no override, so the flags container comes from that app's registration and is not built by
 * this test. Rig.reset in finally clears the state even when a step throws.
 */
package io.rollout.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;

import io.rollout.android.Rox;
import io.rollout.android.activities.TargetGroupDialogActivity;
import io.rollout.server.ConfigurationServer;
import io.rollout.testing.Rig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Starts the server stand-in, offers a test-device pairing id on the clipboard and brings an
 * activity to the foreground; then does the same with a target-group pairing, answered Yes.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    /**
     * The top level sets buttonColor to "blue"; the group "beta-link" sets checkoutFlow to
     * "express", which applies only once that group is joined.
     */
    static final String CONFIGURATION = "{\"flags\": {\"buttonColor\": \"blue\"},"
            + " \"targetGroups\": {\"beta-link\": {\"flags\": {\"checkoutFlow\": \"express\"}}}}";

    @Test
    public void run() throws Exception {
        ConfigurationServer server = Rig.serve(CONFIGURATION);
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
            // The cast holds only because app creation registered this container class.
            ExampleApplication.Flags flags = (ExampleApplication.Flags) Rox.getContainer(ExampleApplication.Flags.class);

            Rig.foreground(app, "Rollout_testDevicePairingId=pair-7");
            // Waits at most 100 times 50 ms, about 5 seconds, for two requests: the pairing POST
            // and the configuration GET.
            for (int i = 0; i < 100 && server.getRequests().size() < 2; i++) {
                Thread.sleep(50);
            }
            System.out.println("the server recorded:");
            for (String request : server.getRequests()) {
                // Requests longer than 160 characters are cut there and marked with "...".
                System.out.println("  " + (request.length() > 160 ? request.substring(0, 160) + "..." : request));
            }
            System.out.println("after test-device pairing: buttonColor = " + flags.buttonColor.getValue()
                    + ", checkoutFlow = " + flags.checkoutFlow.getValue());

            String group = "{\"name\": \"Beta testers\", \"token\": \"beta-link\"}";
            // The group's JSON is base64 encoded after a separate prefix; its token "beta-link"
            // matches the key under targetGroups in CONFIGURATION.
            Rig.foreground(app, "Rollout_tgPairingId=" + Base64.getEncoder().encodeToString(group.getBytes(StandardCharsets.UTF_8)));
            // Builds the activity from the intent the foreground step started, which shows the
            // group dialog.
            Robolectric.buildActivity(TargetGroupDialogActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog: " + shadowOf(dialog).getMessage() + " -> Yes");
            // Clicking Yes joins the group; idling the main looper then runs the work that was
            // posted, before the values are read.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("after target-group pairing: buttonColor = " + flags.buttonColor.getValue()
                    + ", checkoutFlow = " + flags.checkoutFlow.getValue());
        } finally {
            Rig.reset();
        }
    }
}
