/*
 * Tests the setup that returns a Future of CoreState, with options built per test: where the key
 * comes from, freezing until launch or foreground and unfreezing per namespace, overrides kept
 * across a restart, computed properties and their errors, the platform option, flags-screen search
 * and shutdown. Each test starts from Rig.reset and a new server. The helper registers two
 * containers of the same type under ui and other, so their flags differ only by prefix, and it
 * waits on the Future so the first fetch is done before asserting.
 */
package io.rollout.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;
import android.widget.SearchView;

import io.rollout.android.activities.FlagsListActivity;
import io.rollout.android.client.RoxOptions;
import io.rollout.android.reporting.AndroidDeviceProperties;
import io.rollout.client.Core;
import io.rollout.client.CoreState;
import io.rollout.context.Context;
import io.rollout.example.ExampleApplication;
import io.rollout.flags.Freeze;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoxTest {
    /**
     * ui.color and other.color start equal, so a namespace difference shows only after a later
     * configuration; ui.fontSize is large only when plan is pro, otherwise the default small.
     */
    static final String CONFIGURATION = "{\"flags\": {\"ui.color\": \"blue\", \"other.color\": \"blue\","
            + " \"ui.fontSize\": {\"property\": \"plan\", \"values\": {\"pro\": \"large\"}}}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExampleApplication.Ui ui = new ExampleApplication.Ui();
    private final ExampleApplication.Ui other = new ExampleApplication.Ui();
    private final RoxOptions.Builder options = new RoxOptions.Builder();
    private ConfigurationServer server;

    @Before
    public void reset() throws Exception {
        Rig.reset();
        server = Rig.serve(CONFIGURATION);
    }

    /** As ExampleApplication does, with these options; waits for the first fetch. */
    private CoreState setup(String key) throws Exception {
        Future<CoreState> state = Rox.setup(app, key, options.build());
        Rox.register("ui", ui);
        Rox.register("other", other);
        // Waits at most five seconds for the first fetch; a timeout throws and fails the test.
        return state.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void theKeyArgumentWinsOverTheManifest() throws Exception {
        assertEquals(CoreState.SetUp, setup("argument-key"));
        assertTrue(server.getRequests().get(0).startsWith("GET /config/argument-key?"));
    }

    @Test
    public void theManifestKeyServesWithoutOne() throws Exception {
        setup(null);
        assertTrue(server.getRequests().get(0).startsWith("GET /config/example-key?"));
    }

    @Test
    public void withNoKeyTheFutureIsDoneAndNothingIsSetUp() throws Exception {
        Rig.setMetaData(app, "rox.apiKey", null);
        Future<CoreState> state = Rox.setup(app, options.build());
        assertTrue(state.isDone());
        assertEquals(CoreState.Initial, state.get());
        assertNull(Core.getInstance().getClient());
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void theFutureCompletesAfterTheFirstFetchAndUnfreezes() throws Exception {
        Future<CoreState> state;
        // Holding the Core monitor keeps setup from completing, so the value read inside is the
        // one before the fetch: green, neither the default red nor the served blue. Once the block
        // is left the fetch finishes and, with UntilLaunch, its blue still applies.
        synchronized (Core.getInstance()) {
            state = Rox.setup(app, options.withFreeze(Freeze.UntilLaunch).build());
            Rox.register("ui", ui);
            assertEquals("green", ui.color.getValue());
            assertFalse(state.isDone());
        }
        assertEquals(CoreState.SetUp, state.get(5, TimeUnit.SECONDS));
        assertEquals("blue", ui.color.getValue());
    }

    @Test
    public void theForegroundReleasesUntilForegroundValuesAndSetsUpAgain() throws Exception {
        options.withFreeze(Freeze.UntilForeground);
        setup(null);
        assertEquals("blue", ui.color.getValue());
        // The changed configuration is fetched but UntilForeground keeps blue; building an
        // activity brings the app to the foreground, which fetches a third time (after setup and
        // Rox.fetch) and releases purple.
        server.setConfiguration(Rig.KEY, "{\"flags\": {\"ui.color\": \"purple\"}}");
        Rox.fetch();
        assertEquals("blue", ui.color.getValue());
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(3, server.getRequests().size());
        assertEquals("purple", ui.color.getValue());
    }

    @Test
    public void unfreezeOfANamespaceLeavesTheOthersFrozen() throws Exception {
        options.withFreeze(Freeze.UntilLaunch);
        setup(null);
        assertEquals("blue", ui.color.getValue());
        assertEquals("blue", other.color.getValue());
        server.setConfiguration(Rig.KEY, "{\"flags\": {\"ui.color\": \"purple\", \"other.color\": \"purple\"}}");
        Rox.fetch();
        // Both namespaces were served purple, but only ui is released; other keeps the blue it
        // froze with.
        Rox.unfreeze("ui");
        assertEquals("purple", ui.color.getValue());
        assertEquals("blue", other.color.getValue());
    }

    @Test
    public void overridesOutliveARestartAndTheFlagsScreenSharesThem() throws Exception {
        setup(null);
        Rox.getOverrides().setOverride("ui.color", "red");
        // Reset and serve again act as a restart; the override set before it is still read back.
        Rig.reset();
        Rig.serve(CONFIGURATION);
        setup(null);
        assertEquals("red", Rox.getOverrides().getOverride("ui.color"));
        assertEquals("red", ui.color.getValue());
        FlagsListActivity activity = Robolectric.buildActivity(FlagsListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.flagList);
        assertTrue(Rig.rows(list).contains("Color | Overriding original value: blue | red"));
        list.getAdapter().getView(Rig.rows(list).indexOf("Color | Overriding original value: blue | red"), null, list)
                .findViewById(R.id.flagValueButton).performClick();
        // Item 1 of the color dialog is green, the second of its values, and picking it replaces
        // the shared override.
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("green", Rox.getOverrides().getOverride("ui.color"));
    }

    @Test
    public void computedPropertiesSeeTheGlobalContextAndReportWhatTheyThrow() throws Exception {
        List<Exception> thrown = new ArrayList<>();
        Rox.setUserspaceUnhandledErrorHandler(thrown::add);
        setup(null);
        Rox.setGlobalContext(new Context(Collections.<String, Object>singletonMap("plan", "pro")));
        // The generator reads plan from the global context set just before, giving pro and so
        // large; once a generator throws, fontSize falls back to small and the exception reaches
        // the handler.
        Rox.setCustomComputedStringProperty("plan", (Context context) -> (String) context.get("plan"));
        assertEquals("large", ui.fontSize.getValue());
        Rox.setCustomComputedStringProperty("plan", (Context context) -> {
            throw new IllegalStateException("no plan");
        });
        assertEquals("small", ui.fontSize.getValue());
        assertEquals("no plan", thrown.get(0).getMessage());
    }

    @Test
    public void theOptionsPlatformIsSentAndAndroidStaysTheOriginal() throws Exception {
        RoxOptions built = options.withPlatform("Android TV").build();
        setup(null);
        // The platform option goes into the request form-encoded, the space becoming +, while
        // getOriginalPlatform still answers Android.
        assertTrue(server.getRequests().get(0).contains("PLATFORM=Android+TV"));
        assertEquals("Android", new AndroidDeviceProperties(Rig.KEY, app, built).getOriginalPlatform());
    }

    @Test
    public void searchMatchesTheLastSegmentOrTheWholeNameInCaseInsensitiveOrder() throws Exception {
        setup(null);
        for (String name : Arrays.asList("ui.Zeta", "ui.beta", "checkoutBanner")) {
            Rox.dynamicAPI().getValue(name, "off");
        }
        FlagsListActivity activity = Robolectric.buildActivity(FlagsListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.flagList);
        List<String> all = Rig.rows(list);
        assertTrue(all.toString(), all.containsAll(Arrays.asList("[Default Namespace]", "[ui]", "[other]")));
        List<String> names = new ArrayList<>();
        // Takes the four rows after the [ui] header and keeps the name before the first bar; Beta
        // before Color and Zeta after Font Size shows that sorting ignores case.
        for (String row : all.subList(all.indexOf("[ui]") + 1, all.indexOf("[ui]") + 5)) {
            names.add(row.substring(0, row.indexOf('|')));
        }
        assertEquals(Arrays.asList("Beta ", "Color ", "Font Size ", "Zeta "), names);
        SearchView search = activity.findViewById(R.id.searchView);
        // ETA matches the last segment of ui.beta and ui.Zeta regardless of case, and only headers
        // with matches remain; ui, although a prefix of several names, matches nothing.
        search.setQuery("ETA", false);
        assertEquals(Arrays.asList("[ui]", "Beta | Original value | off", "Zeta | Original value | off"), Rig.rows(list));
        search.setQuery("check", false);
        assertEquals(Arrays.asList("[Default Namespace]", "Checkout Banner | Original value | off"), Rig.rows(list));
        search.setQuery("ui", false);
        assertEquals(Collections.emptyList(), Rig.rows(list));
    }

    @Test
    public void shutdownStopsFetching() throws Exception {
        setup(null);
        Rox.shutdown();
        Rox.fetch();
        // Only setup's request is counted, so the fetch after shutdown sends nothing.
        assertEquals(1, server.getRequests().size());
    }
}
