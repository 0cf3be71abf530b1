package io.rollout.example;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import io.rollout.android.R;
import io.rollout.android.Rox;
import io.rollout.android.activities.FlagsListActivity;
import io.rollout.client.Core;
import io.rollout.flags.RoxStringBase;
import io.rollout.server.ConfigurationServer;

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
        server = ConfigurationServer.start();
        server.setConfiguration("example-key", "{\"flags\": {\"ui.color\": \"blue\","
                + " \"ui.fontSize\": {\"property\": \"plan\", \"values\": {\"pro\": \"large\"}}}}");
        System.setProperty(Core.SERVER_PROPERTY, server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(Core.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void run() throws Exception {
        System.out.println("state: " + ExampleApplication.state.get(10, TimeUnit.SECONDS) + ", fetches: " + ExampleApplication.fetches);
        System.out.println("ui.color = " + ExampleApplication.ui.color.getValue() + ", ui.fontSize = " + ExampleApplication.ui.fontSize.getValue());
        StringBuilder flags = new StringBuilder();
        for (RoxStringBase flag : Rox.getFlags()) {
            flags.append(' ').append(flag.getName());
        }
        System.out.println("Rox.getFlags():" + flags);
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
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (adapter.getItemViewType(i) == 1) {
                System.out.println("  [" + ((TextView) row.findViewById(R.id.textSeparator)).getText() + "]");
            } else {
                System.out.println("  " + ((TextView) row.findViewById(R.id.flagListText)).getText()
                        + "| " + ((TextView) row.findViewById(R.id.flagListSubtext)).getText()
                        + " | button: " + ((TextView) row.findViewById(R.id.flagValueButton)).getText());
            }
        }
    }
}
