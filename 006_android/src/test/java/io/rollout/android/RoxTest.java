/*
 * Robolectric tests of the setup options and the flag values they lead to: freeze modes, the
 * fetched-configuration and impression handlers, namespaced containers, the embedded
 * configuration, property rules, the dynamic API and logging. Each test gets fresh containers, a
 * fresh fetch counter and a fresh impression list, because JUnit builds a new instance per test,
 * and the Rig is reset before it runs. setup() registers the containers under "ui" and "checkout",
 * so their fields are named like "ui.color".
 */
package io.rollout.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import io.rollout.android.client.FlagImpressionResults;
import io.rollout.android.client.RoxOptions;
import io.rollout.client.Core;
import io.rollout.client.Environment;
import io.rollout.example.ExampleApplication;
import io.rollout.flags.Freeze;
import io.rollout.logging.Logging;
import io.rollout.server.ConfigurationServer;
import io.rollout.testing.Rig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoxTest {
    /**
     * A rule is either a plain value or an object that picks a value by a property: "ui.size" is
     * "large" only when tier is "gold", and "checkout.payment" also names the experiment
     * "payments". "ui.banner" and "ui.platform" belong to no container and are read only through
     * the dynamic API.
     */
    static final String CONFIGURATION = "{\"flags\": {\"ui.color\": \"blue\","
            + " \"ui.size\": {\"property\": \"tier\", \"values\": {\"gold\": \"large\"}},"
            + " \"ui.banner\": \"on\", \"ui.platform\": {\"property\": \"rox.PLATFORM\", \"values\": {\"Android\": \"android\"}},"
            + " \"checkout.payment\": {\"property\": \"region\", \"values\": {\"eu\": \"sepa\"}, \"experiment\": \"payments\"}},"
            + " \"remoteConfigurations\": {\"ui.title\": \"Hello from the server\"}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<FlagImpressionResults> impressions = new ArrayList<>();
    private int fetches;
    private ExampleApplication.Ui ui = new ExampleApplication.Ui();
    private ExampleApplication.Checkout checkout = new ExampleApplication.Checkout();

    @Before
    public void reset() throws Exception {
        Rig.reset();
    }

    /** As ExampleApplication does, with the freeze given. */
    private void setup(Freeze freeze) {
        Rox.setup(app, new RoxOptions.Builder()
                .withFreeze(freeze)
                .withConfigurationFetchedHandler(() -> fetches++)
                .withFlagImpressionHandler(impressions::add)
                .build());
        Rox.register("ui", ui);
        Rox.register("checkout", checkout);
    }

    private void foreground() {
        // Creating and starting an activity brings the app to the foreground, which the tests
        // expect to trigger a fetch.
        Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void setupReadsTheManifestAndPublishesDeviceProperties() throws Exception {
        ConfigurationServer server = Rig.serve(CONFIGURATION);
        Rig.setMetaData(app, "rox.environment", "LOCAL");
        setup(null);
        Rox.fetch();
        // "android" shows that the rox.PLATFORM property evaluated to "Android".
        assertEquals("android", Rox.dynamicAPI().getValue("ui.platform", "none"));
        assertTrue(server.getRequests().get(0).startsWith("GET /config/example-key?"));
        assertTrue(server.getRequests().get(0).contains("PLATFORM=Android"));
        assertEquals(Environment.ANDROID_LOCAL, new AndroidSettings(app).getRolloutEnvironment());
    }

    @Test
    public void withoutAKeyNothingIsSetUp() throws Exception {
        ConfigurationServer server = Rig.serve(CONFIGURATION);
        // Without an API key, neither unfreeze nor the foreground is expected to create a client
        // or send a request.
        Rig.setMetaData(app, "rox.apiKey", null);
        Rox.unfreeze();
        setup(null);
        Rox.unfreeze("ui");
        foreground();
        assertNull(Core.getInstance().getClient());
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void embeddedConfigurationThenTheFetchedOne() throws Exception {
        Rig.serve(CONFIGURATION);
        setup(null);
        // "green" comes from the shipped configuration before any fetch; the flag's own default is
        // "red".
        assertEquals("green", ui.color.getValue());
        foreground();
        assertEquals(1, fetches);
        assertEquals("blue", ui.color.getValue());
        // Only the registered flags are present: neither the remote configuration "ui.title" nor
        // the server-only names "ui.banner" and "ui.platform".
        assertEquals(new HashSet<>(Arrays.asList("ui.color", "ui.size", "checkout.payment")),
                Core.getFeatureFlagsRepository().getAllFlags().keySet());
    }

    @Test
    public void aServerWithoutTheKeyChangesNothing() throws Exception {
        Rig.serve(CONFIGURATION);
        // With a key the server does not know, no fetch is counted and the embedded value stays.
        Rig.setMetaData(app, "rox.apiKey", "unknown-key");
        setup(null);
        foreground();
        assertEquals(0, fetches);
        assertEquals("green", ui.color.getValue());
    }

    @Test
    public void propertyRulesFollowStaticAndComputedProperties() throws Exception {
        Rig.serve(CONFIGURATION);
        setup(null);
        Rox.fetch();
        // No tier is set, so no rule value matches and the flag keeps its default "small".
        assertEquals("small", ui.size.getValue());
        Rox.setCustomStringProperty("tier", "gold");
        assertEquals("large", ui.size.getValue());
        String[] tier = { "silver" };
        // The computed property replaces the static one and is read at every getValue, so changing
        // tier[0] changes the result without a new fetch; the array lets the lambda see that
        // change.
        Rox.setCustomComputedStringProperty("tier", () -> tier[0]);
        assertEquals("small", ui.size.getValue());
        tier[0] = "gold";
        assertEquals("large", ui.size.getValue());
    }

    @Test
    public void foregroundReleasesUntilForegroundValuesAndFetchesAgain() throws Exception {
        Rig.serve(CONFIGURATION);
        // UntilForeground keeps "green" through the explicit fetch; the foreground releases it and
        // fetches again, so fetches counts 2.
        setup(Freeze.UntilForeground);
        assertEquals("green", ui.color.getValue());
        Rox.fetch();
        assertEquals("green", ui.color.getValue());
        foreground();
        assertEquals(2, fetches);
        assertEquals("blue", ui.color.getValue());
    }

    @Test
    public void unfreezeReleasesOneNamespaceOrAll() throws Exception {
        Rig.serve(CONFIGURATION);
        // UntilLaunch survives the foreground; unfreeze("checkout") releases that namespace alone,
        // and payment becomes "sepa" because region is "eu".
        setup(Freeze.UntilLaunch);
        Rox.setCustomStringProperty("region", "eu");
        assertEquals("green", ui.color.getValue());
        assertEquals("card", checkout.payment.getValue());
        foreground();
        assertEquals("green", ui.color.getValue());
        Rox.unfreeze("checkout");
        assertEquals("green", ui.color.getValue());
        assertEquals("sepa", checkout.payment.getValue());
        Rox.unfreeze();
        assertEquals("blue", ui.color.getValue());
    }

    @Test
    public void impressionsCarryValueAndExperiment() throws Exception {
        Rig.serve(CONFIGURATION);
        setup(null);
        Rox.setCustomStringProperty("region", "eu");
        Rox.fetch();
        // The order of these reads fixes the order of the impressions checked below.
        checkout.payment.getValue();
        ui.color.getValue();
        assertEquals("sepa", impressions.get(0).getValue());
        assertEquals("payments", impressions.get(0).getExperiment());
        assertEquals("blue", impressions.get(1).getValue());
        // A plain-value rule names no experiment, so the experiment is null.
        assertNull(impressions.get(1).getExperiment());
    }

    @Test
    public void remoteConfigurationKeepsItsFirstValueUntilUnfreeze() throws Exception {
        Rig.serve(CONFIGURATION);
        setup(null);
        // The remote configuration's default is "Hello"; the shipped configuration supplies this
        // value, and it is kept through the fetch until unfreeze.
        assertEquals("Hello from the app", ui.title.getValue());
        Rox.fetch();
        assertEquals("Hello from the app", ui.title.getValue());
        Rox.unfreeze();
        assertEquals("Hello from the server", ui.title.getValue());
    }

    @Test
    public void dynamicApiReadsByNameWithADefault() throws Exception {
        Rig.serve(CONFIGURATION);
        setup(null);
        Rox.fetch();
        assertEquals("on", Rox.dynamicAPI().getValue("ui.banner", "off"));
        // A name absent from the configuration gives the default passed in.
        assertEquals("off", Rox.dynamicAPI().getValue("ui.unknown", "off"));
    }

    @Test
    public void androidLoggerWritesDebugOnlyAtDebugLevelAndErrorsAlways() {
        new RoxOptions.Builder().withVerboseLevel(RoxOptions.VerboseLevel.VERBOSE_LEVEL_SILENT).build();
        Logging.getLogger().debug("quiet %d", 1);
        Logging.getLogger().error("loud %d", 2);
        new RoxOptions.Builder().withVerboseLevel(RoxOptions.VerboseLevel.VERBOSE_LEVEL_DEBUG).build();
        Logging.getLogger().debug("heard %d", 3);
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("io.rollout")) {
            messages.add(item.msg);
        }
        assertEquals(Arrays.asList("loud 2", "heard 3"), messages);
    }
}
