package io.rollout.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.rollout.android.R;

import io.rollout.client.Core;
import io.rollout.server.ConfigurationServer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper shared by the SDK modules and their examples: a new process's Rox and core, the
 * server stand-in, the app's manifest meta-data, the foreground, the flags screen's rows.
 */
public final class Rig {
    /** The rox.apiKey of the examples' manifests. */
    public static final String KEY = "example-key";
    /**
     * Holds every server serve started, so reset can stop them all; the list outlives a test until
     * reset runs.
     */
    private static final List<ConfigurationServer> servers = new ArrayList<>();

    /** Forgets the running Rox and core and stops the servers started. */
    public static void reset() throws Exception {
        set(Core.class, "instance", new Core());
        set(Core.class, "client", null);
        // Rox is looked up by name, and its instance field is cleared only when declared, so a
        // missing field never throws.
        Class<?> rox = Class.forName("io.rollout.android.Rox");
        for (Field field : rox.getDeclaredFields()) {
            if (field.getName().equals("instance")) {
                set(rox, "instance", null);
            }
        }
        for (ConfigurationServer server : servers) {
            server.stop();
        }
        servers.clear();
        // Cleared so the next test starts with no server named, rather than a stopped one's URL.
        System.clearProperty(Core.SERVER_PROPERTY);
    }

    /** Starts a server that serves this configuration for KEY, and points the setting at it. */
    public static ConfigurationServer serve(String configuration) throws Exception {
        ConfigurationServer server = ConfigurationServer.start();
        servers.add(server);
        server.setConfiguration(KEY, configuration);
        // Only the newest server is named; one started earlier in the same test keeps running
        // until reset.
        System.setProperty(Core.SERVER_PROPERTY, server.getUrl());
        return server;
    }

    /** Sets (or with null removes) a meta-data value of the app's manifest. */
    public static void setMetaData(Context context, String name, String value) throws Exception {
        // Edits the package info Robolectric's shadow package manager holds, so later meta-data
        // reads see the change.
        Bundle metaData = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        if (value == null) {
            metaData.remove(name);
        } else {
            metaData.putString(name, value);
        }
    }

    /** Sends the app to the background, offers this text on the clipboard, starts an activity. */
    public static void foreground(Application app, String clipboardText) {
        // Hidden first, clipboard set next, activity last, so code run on returning finds the
        // text.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", clipboardText));
        Robolectric.buildActivity(Activity.class).setup();
    }

    /** The flags screen's rows: "[separator]", or "name| subtitle | button". */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // View type 1 is a separator; any other row is read as a flag row.
            rows.add(adapter.getItemViewType(i) == 1 ? "[" + ((TextView) row.findViewById(R.id.textSeparator)).getText() + "]"
                    : ((TextView) row.findViewById(R.id.flagListText)).getText() + "| "
                    + ((TextView) row.findViewById(R.id.flagListSubtext)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.flagValueButton)).getText());
        }
        return rows;
    }

    /**
     * Static fields only, since the receiver is null; setAccessible lets private ones be replaced.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
