/*
 * Prints what the example application produced: the state from its setup Future, the fetch count,
 * both ui values, the known flags and the platform part of the first request. It then overrides
 * ui.color and shows the flags screen before and after searching for font. The server starts in a
 * class-level setup, ahead of the test body, and Rig.reset runs once after the class.
 */
package io.rollout.example;

import android.widget.ListView;
import android.widget.SearchView;

import io.rollout.android.R;
import io.rollout.android.Rox;
import io.rollout.android.activities.FlagsListActivity;
import io.rollout.flags.RoxStringBase;
import io.rollout.server.ConfigurationServer;
import io.rollout.testing.Rig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/**
 * Starts the server stand-in before the app is created, waits on the Future that Rox.setup
 * returned, prints the values, overrides a flag and searches the flags screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    private static ConfigurationServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Rig.serve("{\"flags\": {\"ui.color\": \"blue\","
                + " \"ui.fontSize\": {\"property\": \"plan\", \"values\": {\"pro\": \"large\"}}}}");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        Rig.reset();
    }

    @Test
    public void run() throws Exception {
        // Waits up to ten seconds for the first fetch before any value is read.
        System.out.println("state: " + ExampleApplication.state.get(10, TimeUnit.SECONDS) + ", fetches: " + ExampleApplication.fetches);
        System.out.println("ui.color = " + ExampleApplication.ui.color.getValue() + ", ui.fontSize = " + ExampleApplication.ui.fontSize.getValue());
        StringBuilder flags = new StringBuilder();
        for (RoxStringBase flag : Rox.getFlags()) {
            flags.append(' ').append(flag.getName());
        }
        System.out.println("Rox.getFlags():" + flags);
        // Everything from PLATFORM= onward is replaced by that parameter alone between dots, so
        // later parameters are cut off.
        System.out.println("the server was asked: " + server.getRequests().get(0).replaceAll("(PLATFORM=[^&]*).*", "...$1..."));
        Rox.getOverrides().setOverride("ui.color", "red");
        System.out.println("overridden: ui.color = " + ExampleApplication.ui.color.getValue());
        System.out.println("impressions: " + ExampleApplication.impressions);

        FlagsListActivity activity = Robolectric.buildActivity(FlagsListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.flagList);
        printRows("flags screen", list);
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("font", false);
        printRows("search \"font\"", list);
    }

    static void printRows(String title, ListView list) {
        System.out.println(title + ":");
        for (String row : Rig.rows(list)) {
            System.out.println("  " + row);
        }
    }
}
