/*
 * Exercises the Android SDK under Robolectric against a configuration that Rig serves: the key and
 * environment read from manifest metadata, target-group pairing from clipboard text through
 * TargetGroupDialogActivity, the flags screen with overrides and reset all, and remote
 * configurations held until unfreeze. Each test starts from Rig.reset and a new server, then calls
 * setup, which registers the same container and reads the same dynamic flag as ExampleApplication,
 * so the flag rows match across tests. Server request counts show whether and when a fetch
 * happened.
 */
package io.rollout.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;

import io.rollout.android.activities.FlagsListActivity;
import io.rollout.android.activities.TargetGroupDialogActivity;
import io.rollout.android.reporting.AndroidDeviceProperties;
import io.rollout.client.Core;
import io.rollout.client.Environment;
import io.rollout.example.ExampleApplication;
import io.rollout.reporting.DeviceProperties.PropertyType;
import io.rollout.server.ConfigurationServer;
import io.rollout.testing.Rig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoxTest {
    /**
     * buttonColor is blue for everyone, showHTTPBanner is yes only when the rox.PLATFORM property
     * is Android, title is the served remote configuration, and the beta-link target group turns
     * buttonColor purple.
     */
    static final String CONFIGURATION = "{\"flags\": {\"buttonColor\": \"blue\","
            + " \"showHTTPBanner\": {\"property\": \"rox.PLATFORM\", \"values\": {\"Android\": \"yes\"}}},"
            + " \"remoteConfigurations\": {\"title\": \"Hi\"},"
            + " \"targetGroups\": {\"beta-link\": {\"flags\": {\"buttonColor\": \"purple\"}}}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExampleApplication.Flags flags = new ExampleApplication.Flags();
    private ConfigurationServer server;

    @Before
    public void reset() throws Exception {
        Rig.reset();
        server = Rig.serve(CONFIGURATION);
    }

    /** As ExampleApplication does. */
    private void setup() {
        Rox.setup(app);
        Rox.register(flags);
        // Reading checkout.paymentMethod makes that flag known, which is why the flags screen
        // lists a checkout namespace with cash as its value.
        Rox.dynamicAPI().getValue("checkout.paymentMethod", "cash");
    }

    private static String pairingText(String json) {
        // Pairing text is the prefix followed by the JSON encoded as base64 over its UTF-8 bytes.
        return "Rollout_tgPairingId=" + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private void answer(int button) {
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals("Beta testers", asked.getStringExtra("targetGroupName"));
        Robolectric.buildActivity(TargetGroupDialogActivity.class, asked).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper delivers the broadcast sent by the button click before the caller
        // asserts on requests and values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setupReadsKeyAndEnvironmentAndPublishesDeviceProperties() throws Exception {
        setup();
        Rox.fetch();
        assertEquals("yes", flags.showHTTPBanner.getValue());
        assertTrue(server.getRequests().get(0).startsWith("GET /config/example-key?"));
        // With the metadata as Rig sets it the environment is ANDROID_LOCAL; with rox.environment
        // removed it falls back to PRODUCTION, and the value local maps to no environment at all.
        assertEquals(Environment.ANDROID_LOCAL, new AndroidSettings(app).getRolloutEnvironment());
        Rig.setMetaData(app, "rox.environment", null);
        assertEquals(Environment.PRODUCTION, new AndroidSettings(app).getRolloutEnvironment());
        Rig.setMetaData(app, "rox.environment", "local");
        assertNull(new AndroidSettings(app).getRolloutEnvironment());
    }

    @Test
    public void withoutAKeyNoClientAndNoLifecycleCallbacks() throws Exception {
        Rig.setMetaData(app, "rox.apiKey", null);
        setup();
        // Unfreeze and a pairing on the clipboard are tried as well, to show that without an API
        // key neither a fetch nor the dialog activity follows.
        Rox.unfreeze();
        Rig.foreground(app, pairingText("{\"name\": \"Beta testers\", \"token\": \"beta-link\"}"));
        assertNull(Core.getInstance().getClient());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void getContainerReturnsTheRegisteredOne() {
        setup();
        assertSame(flags, Rox.getContainer(ExampleApplication.Flags.class));
    }

    @Test
    public void yesJoinsTheTargetGroupForTheSetupThatFollows() {
        setup();
        Rig.foreground(app, pairingText("{\"name\": \"Beta testers\", \"token\": \"beta-link\"}"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The pairing text is expected to be replaced on the clipboard by an empty string once it
        // has been read.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // No fetch yet: the single request comes only after Yes, carries targetGroups=beta-link
        // and so yields purple.
        assertTrue(server.getRequests().isEmpty());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, server.getRequests().size());
        assertTrue(server.getRequests().get(0).contains("targetGroups=beta-link"));
        assertEquals("purple", flags.buttonColor.getValue());
    }

    @Test
    public void noOnlySetsUp() {
        setup();
        Rig.foreground(app, pairingText("{\"name\": \"Beta testers\", \"token\": \"beta-link\"}"));
        // No still leads to exactly one fetch, without the target group, so buttonColor keeps the
        // blue every user gets.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, server.getRequests().size());
        assertEquals("blue", flags.buttonColor.getValue());
    }

    @Test
    public void otherOrBrokenClipboardTextsDoNotAsk() {
        setup();
        // Unrelated text, the prefix with a payload that is not base64, and valid JSON without a
        // token: none starts the dialog, yet each foreground fetches, giving three requests.
        for (String text : Arrays.asList("hello", "Rollout_tgPairingId=%%%", pairingText("{\"name\": \"Beta testers\"}"))) {
            Rig.foreground(app, text);
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        assertEquals(3, server.getRequests().size());
    }


    private static void choose(ListView list, int row, int item) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.flagValueButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void flagsScreenGroupsOverridesResetsAndResetsAll() {
        setup();
        Rox.fetch();
        FlagsListActivity activity = Robolectric.buildActivity(FlagsListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.flagList);
        List<String> original = Arrays.asList("[Default Namespace]", "Button Color | Original value | blue",
                "Show HTTP Banner | Original value | yes", "[checkout]", "Payment Method | Original value | cash");
        assertEquals(original, Rig.rows(list));
        // Row 1 is Button Color and item 2 of its dialog is purple, its third option; row 2 is
        // Show HTTP Banner and item 0 is no.
        choose(list, 1, 2);
        choose(list, 2, 0);
        assertEquals("purple", flags.buttonColor.getValue());
        assertEquals("Button Color | Overriding original value: blue | purple", Rig.rows(list).get(1));
        // Item 3, one past the three options of Button Color, drops its override, while the Show
        // HTTP Banner override stays.
        choose(list, 1, 3);
        assertEquals(original.get(1), Rig.rows(list).get(1));
        assertEquals("Show HTTP Banner | Overriding original value: yes | no", Rig.rows(list).get(2));
        Menu menu = new PopupMenu(activity, list).getMenu();
        activity.onCreateOptionsMenu(menu);
        // The first menu item resets every override, bringing all rows back to their original
        // values.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertEquals(original, Rig.rows(list));
    }

    @Test
    public void remoteConfigurationKeepsItsFirstValueUntilUnfreeze() {
        setup();
        // Before any fetch the remote configuration holds its default Hello; a fetch alone does
        // not change it, and only unfreeze releases the served Hi.
        assertEquals("Hello", flags.title.getValue());
        Rox.fetch();
        assertEquals("Hello", flags.title.getValue());
        Rox.unfreeze();
        assertEquals("Hi", flags.title.getValue());
    }

    @Test
    public void devicePropertiesNameTheOsAndWriteTheDebuggerFlagAsADigit() {
        AndroidDeviceProperties properties = new AndroidDeviceProperties(Rig.KEY, false, app, new AndroidSettings(app));
        // The OS property is expected as the Android version name, and the debugger flag, passed
        // as false, is written as 0.
        assertEquals("VANILLA_ICE_CREAM", properties.getAllProperties().get(PropertyType.OS.toString()));
        assertEquals("0", properties.getAllProperties().get(PropertyType.DEBUGGER_ATTACHED.toString()));
    }
}
