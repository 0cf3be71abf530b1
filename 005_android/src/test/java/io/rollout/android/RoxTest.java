/*
 * Robolectric tests of what the SDK does when the app comes to the foreground: test-device pairing
 * ahead of the configuration fetch, a failed pairing, clipboard text without the pairing prefix,
 * the device properties and the logger's levels. Before each test the Rig is reset, a server
 * answering buttonColor "blue" is started and ANDROID_ID is set to "device-42", which is later
 * expected as the distinct id. Tests check the requests the server recorded and what Robolectric's
 * log kept under the tag "io.rollout".
 */
package io.rollout.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.provider.Settings;

import io.rollout.android.client.RoxOptions;
import io.rollout.android.reporting.AndroidDeviceProperties;
import io.rollout.client.Core;
import io.rollout.example.ExampleApplication;
import io.rollout.logging.Logging;
import io.rollout.reporting.DeviceProperties.PropertyType;
import io.rollout.server.ConfigurationServer;
import io.rollout.testing.Rig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A plain Application is forced here, so ExampleApplication.onCreate does not run and each test
 * does that setup itself through setupAndForegroundWithClipboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoxTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ExampleApplication.Flags flags = new ExampleApplication.Flags();
    private ConfigurationServer server;

    @Before
    public void reset() throws Exception {
        Rig.reset();
        server = Rig.serve("{\"flags\": {\"buttonColor\": \"blue\"}}");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
    }

    /** As ExampleApplication does, then the foreground with this clipboard text. */
    private void setupAndForegroundWithClipboard(String text) {
        Rox.setup(app);
        Rox.register(flags);
        Rig.foreground(app, text);
    }

    /**
     * Polls at most 100 times with 50 ms between checks, about 5 seconds, for the joined lines to
     * contain the text, then asserts, so a timeout fails with the lines shown.
     */
    private static void await(List<String> lines, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !String.join("\n", lines).contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(text + " in " + lines, String.join("\n", lines).contains(text));
    }

    private static List<String> logs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("io.rollout")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void aTestDevicePairsFirstThenTheClientSetsUp() throws Exception {
        setupAndForegroundWithClipboard("Rollout_testDevicePairingId=pair-7");
        // Only the configuration GET is awaited; the pairing POST must already be the first
        // recorded request, which shows pairing ran before the fetch.
        await(server.getRequests(), "GET /config/");
        String pairing = server.getRequests().get(0);
        assertTrue(pairing, pairing.startsWith("POST /pair/" + Core.getInstance().getBuid() + "/pair-7?environment=PRODUCTION "));
        assertTrue(pairing, pairing.contains("\"distinctId\":\"device-42\""));
        // Test-device pairing is expected to start no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // "blue" comes from the server; the flag's default is "red".
        assertEquals("blue", flags.buttonColor.getValue());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // pair replaced the clip with empty text.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aFailedPairingStillSetsUp() throws Exception {
        // With the server down the pairing POST fails, yet the fetch is still expected to run and
        // log its own failure.
        server.stop();
        setupAndForegroundWithClipboard("Rollout_testDevicePairingId=pair-7");
        await(logs(), "Test device pairing failed");
        await(logs(), "Fetch failed");
    }

    @Test
    public void withoutAPairingTextTheClientJustSetsUp() throws Exception {
        Rox.unfreeze();
        setupAndForegroundWithClipboard("hello");
        // "hello" lacks the pairing prefix, so the configuration GET is the only request.
        assertEquals(1, server.getRequests().size());
        assertTrue(server.getRequests().get(0).startsWith("GET /config/example-key?"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void devicePropertiesDescribeTheDevice() {
        AndroidDeviceProperties properties = new AndroidDeviceProperties(Rig.KEY, false, app, new AndroidSettings(app));
        Locale locale = Locale.getDefault();
        // The German locale makes LANG "de" and COUNTRY "DE"; the finally block restores the old
        // default so later tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            Map<String, String> parts = properties.getQueryStringParts();
            assertEquals("Android", parts.get(PropertyType.PLATFORM.toString()));
            assertEquals("de", parts.get(PropertyType.LANG.toString()));
            assertEquals("DE", parts.get(PropertyType.COUNTRY.toString()));
        } finally {
            Locale.setDefault(locale);
        }
        Map<String, String> all = properties.getAllProperties();
        assertEquals(Integer.toString(properties.getVersionCode()), all.get(PropertyType.VERSION.toString()));
        assertEquals(all.get(PropertyType.VERSION.toString()), all.get(PropertyType.APP_VERSION.toString()));
        assertEquals("15", all.get(PropertyType.OS_VER.toString()));
        assertTrue(Integer.parseInt(all.get(PropertyType.SCREEN_WIDTH.toString())) > 0);
        assertTrue(Integer.parseInt(all.get(PropertyType.SCREEN_HEIGHT.toString())) > 0);
        assertEquals("false", all.get(PropertyType.IS_EMULATOR.toString()));
        // With no installer package recorded the environment is "OTHER"; once an installer is set
        // below, it becomes "STORE".
        assertEquals("OTHER", all.get(PropertyType.APP_ENVIRONMENT.toString()));
        // The cache URL parts hold the distinct id and nothing else.
        assertEquals(Collections.singletonMap(PropertyType.DISTINCT_ID.toString(), "device-42"),
                properties.getQueryStringPartsForCacheURL());
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        assertEquals("STORE", properties.getQueryStringParts().get(PropertyType.APP_ENVIRONMENT.toString()));
    }

    @Test
    public void androidLoggerWritesDebugAndWarnOnlyAtDebugLevel() {
        // Building the options is enough to set the logger's level: at silent only the error
        // passes, and at debug both debug and warn do.
        new RoxOptions.Builder().withVerboseLevel(RoxOptions.VerboseLevel.VERBOSE_LEVEL_SILENT).build();
        Logging.getLogger().debug("quiet %d", 1);
        Logging.getLogger().warn("quiet %d", 2);
        Logging.getLogger().error("loud %d", 3);
        new RoxOptions.Builder().withVerboseLevel(RoxOptions.VerboseLevel.VERBOSE_LEVEL_DEBUG).build();
        Logging.getLogger().debug("heard %d", 4);
        Logging.getLogger().warn("heard %d", 5);
        assertEquals(Arrays.asList("loud 3", "heard 4", "heard 5"), logs());
    }
}
