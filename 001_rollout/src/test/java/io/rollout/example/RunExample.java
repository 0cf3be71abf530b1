/*
 * Walks the whole flow once and prints each step: fetch the served configuration, put a pairing on
 * the clipboard and come to the foreground, answer Yes in TargetGroupDialogActivity, then use the
 * flags screen to override a flag and reset all overrides. The Flags container is taken from
 * Rox.getContainer instead of being created, so the printed values are those of the registered
 * container. Rig.reset runs in finally, so state is cleared even when a step fails.
 */
package io.rollout.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;

import io.rollout.android.R;
import io.rollout.android.Rox;
import io.rollout.android.activities.FlagsListActivity;
import io.rollout.android.activities.TargetGroupDialogActivity;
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
 * Starts the server stand-in (with a target group), offers a target-group pairing on the
 * clipboard, brings an activity to the foreground, answers Yes, then works the flags screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    /**
     * Unlike the unit tests, this configuration also serves checkout.paymentMethod and a value for
     * each remote configuration of the container, alongside the beta-link group that turns
     * buttonColor purple.
     */
    static final String CONFIGURATION = "{\"flags\": {\"buttonColor\": \"blue\", \"checkout.paymentMethod\": \"card\"},"
            + " \"remoteConfigurations\": {\"darkMode\": true, \"retries\": 3, \"discount\": 0.15, \"title\": \"Hi\"},"
            + " \"targetGroups\": {\"beta-link\": {\"flags\": {\"buttonColor\": \"purple\"}}}}";

    @Test
    public void run() throws Exception {
        Rig.serve(CONFIGURATION);
        try {
            ExampleApplication.Flags flags = (ExampleApplication.Flags) Rox.getContainer(ExampleApplication.Flags.class);
            // Fetched before pairing, so the first print shows the blue that everyone gets.
            Rox.fetch();
            System.out.println("before pairing: buttonColor = " + flags.buttonColor.getValue());

            String pairing = "{\"name\": \"Beta testers\", \"token\": \"beta-link\"}";
            Rig.foreground(RuntimeEnvironment.getApplication(),
                    "Rollout_tgPairingId=" + Base64.getEncoder().encodeToString(pairing.getBytes(StandardCharsets.UTF_8)));
            // The activity is built from the intent that the foreground started; its dialog is
            // then taken as the latest alert dialog.
            Robolectric.buildActivity(TargetGroupDialogActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog: " + shadowOf(dialog).getMessage() + " -> Yes");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper delivers the Yes broadcast, after which buttonColor is
            // expected to be purple.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("after pairing: buttonColor = " + flags.buttonColor.getValue());
            System.out.println("remote configurations: darkMode = " + flags.darkMode.getValue() + ", retries = " + flags.retries.getValue()
                    + ", discount = " + flags.discount.getValue() + ", title = " + flags.title.getValue());

            FlagsListActivity activity = Robolectric.buildActivity(FlagsListActivity.class).setup().get();
            ListView list = activity.findViewById(R.id.flagList);
            printRows("flags screen", list);
            // Row 1 is the first flag under the default namespace header; clicking its value
            // button opens the override dialog, whose item 0 is printed and then chosen.
            list.getAdapter().getView(1, null, list).findViewById(R.id.flagValueButton).performClick();
            AlertDialog override = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("override dialog: " + shadowOf(override).getTitle() + " -> " + override.getListView().getAdapter().getItem(0));
            shadowOf(override).clickOnItem(0);
            printRows("after the override", list);
            Menu menu = new PopupMenu(activity, list).getMenu();
            activity.onCreateOptionsMenu(menu);
            System.out.println("menu: " + menu.getItem(0).getTitle());
            // The first menu item resets all overrides, so the last print shows the original
            // values again.
            menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
            printRows("after reset all", list);
        } finally {
            Rig.reset();
        }
    }

    static void printRows(String title, ListView list) {
        System.out.println(title + ":");
        for (String row : Rig.rows(list)) {
            System.out.println("  " + row);
        }
    }
}
