package io.rollout.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import io.rollout.client.Core;
import io.rollout.server.ConfigurationServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper shared by the SDK modules: a new process's Rox and core, the server stand-in, the
 * app's manifest meta-data.
 */
public final class Rig {
    /** The rox.apiKey of the examples' manifests. */
    public static final String KEY = "example-key";
    private static final List<ConfigurationServer> servers = new ArrayList<>();

    /** Forgets the running Rox and core and stops the servers started. */
    public static void reset() throws Exception {
        set(Core.class, "instance", new Core());
        set(Core.class, "client", null);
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
        System.clearProperty(Core.SERVER_PROPERTY);
    }

    /** Starts a server that serves this configuration for KEY, and points the setting at it. */
    public static ConfigurationServer serve(String configuration) throws Exception {
        ConfigurationServer server = ConfigurationServer.start();
        servers.add(server);
        server.setConfiguration(KEY, configuration);
        System.setProperty(Core.SERVER_PROPERTY, server.getUrl());
        return server;
    }

    /** Sets (or with null removes) a meta-data value of the app's manifest. */
    public static void setMetaData(Context context, String name, String value) throws Exception {
        Bundle metaData = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        if (value == null) {
            metaData.remove(name);
        } else {
            metaData.putString(name, value);
        }
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
