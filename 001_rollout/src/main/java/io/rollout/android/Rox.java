/*
 * Static entry point of the Android SDK, holding one instance built by the first setup call. The
 * constructor reads the key from AndroidSettings and stops early when there is none, leaving the
 * client null. Otherwise it publishes device data as "rox."-prefixed custom properties, builds the
 * target-group link archive, sets up Core and keeps its client. It then registers a lifecycle
 * handler that re-runs client setup each time the app comes to the foreground. The remaining
 * static methods pass straight through to Core.
 */
package io.rollout.android;

import android.app.Application;

import io.rollout.android.client.AndroidEntities;
import io.rollout.android.client.ApplicationLifecycleHandler;
import io.rollout.android.client.RoxDynamicAPI;
import io.rollout.android.client.RoxOptions;
import io.rollout.android.client.TargetGroupPair;
import io.rollout.android.reporting.AndroidDeviceProperties;
import io.rollout.client.Client;
import io.rollout.client.Core;
import io.rollout.configuration.RoxContainer;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.io.ObjectsArchive;
import io.rollout.properties.CustomPropertyGenerator;
import io.rollout.reporting.DeviceProperties;

import java.util.Map;

public class Rox {
    private AndroidSettings settings;
    private RoxOptions options;
    /**
     * Assigned once by the first setup call and never replaced afterwards.
     */
    private static Rox instance;
    private Application application;
    private AndroidDeviceProperties deviceProperties;
    private ApplicationLifecycleHandler lifecycleHandler;
    private TargetGroupLinkArchiver targetGroupLinkArchiver;
    private TargetGroupPair targetGroupPair;
    /**
     * Stays null when the manifest has no API key; the foreground handler and unfreeze check for
     * this.
     */
    Client client;

    public static void setup(Application application) {
        // Silent verbosity makes AndroidLogger drop debug and warn output, so only errors are
        // logged by default.
        RoxOptions options = new RoxOptions.Builder()
                .withVerboseLevel(RoxOptions.VerboseLevel.VERBOSE_LEVEL_SILENT)
                .build();
        Rox.setup(application, options);
    }

    public static void setup(Application application, RoxOptions options) {
        // A second setup call is ignored, even when it passes different options.
        if (instance != null) {
            return;
        }
        instance = new Rox(application, options);
    }

    private Rox(Application application, RoxOptions options) {
        this.application = application;
        this.options = options;
        this.settings = new AndroidSettings(application);

        // Without a key none of the later fields are set and Core.setup is not called, yet the
        // static delegates below still reach Core.
        if (this.settings.getRoxKey() == null) {
            return;
        }

        this.deviceProperties = new AndroidDeviceProperties(this.settings.getRoxKey(), false, this.application, this.settings);

        {
            Map<String, String> props = this.deviceProperties.getAllProperties();
            // The device property map is keyed by PropertyType.toString(), and the custom property
            // name is "rox." plus that same string; for a type whose toString() is "abc" the name
            // becomes "rox.abc".
            Rox.setCustomSemverProperty(Rox.propertyKey(DeviceProperties.PropertyType.OS_VER), props.get(DeviceProperties.PropertyType.OS_VER.toString()));
            Rox.setCustomSemverProperty(Rox.propertyKey(DeviceProperties.PropertyType.APP_RELEASE), props.get(DeviceProperties.PropertyType.APP_RELEASE.toString()));
            Rox.setCustomStringProperty(Rox.propertyKey(DeviceProperties.PropertyType.DISTINCT_ID), props.get(DeviceProperties.PropertyType.DISTINCT_ID.toString()));
            Rox.setCustomStringProperty(Rox.propertyKey(DeviceProperties.PropertyType.PLATFORM), props.get(DeviceProperties.PropertyType.PLATFORM.toString()));
            Rox.setCustomStringProperty(Rox.propertyKey(DeviceProperties.PropertyType.LANG), props.get(DeviceProperties.PropertyType.LANG.toString()));
            // The screen sizes arrive as strings and are parsed with Integer.valueOf so that they
            // are registered as integer properties.
            Rox.setCustomIntegerProperty(Rox.propertyKey(DeviceProperties.PropertyType.SCREEN_HEIGHT), Integer.valueOf(props.get(DeviceProperties.PropertyType.SCREEN_HEIGHT.toString())));
            Rox.setCustomIntegerProperty(Rox.propertyKey(DeviceProperties.PropertyType.SCREEN_WIDTH), Integer.valueOf(props.get(DeviceProperties.PropertyType.SCREEN_WIDTH.toString())));
        }

        // The archive is named "io.rollout.targetGroupLinks" and placed under the writable cache
        // path, which AndroidSettings gives as the app's files directory.
        this.targetGroupLinkArchiver = new TargetGroupLinkArchiver(new ObjectsArchive("io.rollout.targetGroupLinks", this.settings.getWritableCachePath()));

        // Pairing shares this archiver with Core, which receives it in the setup call below.
        this.targetGroupPair = new TargetGroupPair(this.targetGroupLinkArchiver, this.application);

        // Core.setup has to run before getInstance().getClient(), which is where the client comes
        // from.
        Core.setup(this.settings, options, this.deviceProperties, this.targetGroupLinkArchiver);
        this.client = Core.getInstance().getClient();

        this.lifecycleHandler = new ApplicationLifecycleHandler(new ApplicationLifecycleHandler.Events() {
            @Override
            public void onBackgroundEvent() { }

            @Override
            public void onForegroundEvent() {
                // While a target group is being paired, client setup is put off until the pairing
                // handler reports completion; otherwise it runs at once.
                if (Rox.this.targetGroupPair.isPairingTargetGroup()) {
                    Rox.this.targetGroupPair.pairTargetGroup(new TargetGroupPair.Handler() {
                        @Override
                        public void onCompletion() {
                            if (Rox.this.client != null) {
                                Rox.this.client.setup();
                            }
                        }
                    });
                } else {
                    if (Rox.this.client != null) {
                        Rox.this.client.setup();
                    }
                }
            }
        });
        // The same handler object is registered for both activity lifecycle and component
        // callbacks.
        this.application.registerActivityLifecycleCallbacks(lifecycleHandler);
        this.application.registerComponentCallbacks(lifecycleHandler);
    }

    public static void register(RoxContainer container) {
        Core.register(container);
    }

    public static RoxContainer getContainer(Class clazz) {
        return Core.getContainer(clazz);
    }

    /**
     * Builds the "rox."-prefixed custom property name for a device property.
     */
    private static String propertyKey(DeviceProperties.PropertyType property) {
        // For example, a property whose toString() is "abc" gives "rox.abc".
        return String.format("%s.%s", "rox", property.toString());
    }

    public static void setCustomStringProperty(String name, String value) {
        Core.setCustomStringProperty(name, value);
    }
    public static void setCustomComputedStringProperty(String name, CustomPropertyGenerator<String> generator) {
        Core.setCustomComputedStringProperty(name, generator);
    }
    public static void setCustomSemverProperty(String name, String value) {
        Core.setCustomSemverProperty(name, value);
    }
    public static void setCustomComputedSemverProperty(String name, CustomPropertyGenerator<String> generator) {
        Core.setCustomComputedSemverProperty(name, generator);
    }
    public static void setCustomBooleanProperty(String name, boolean value) {
        Core.setCustomBooleanProperty(name, value);
    }
    public static void setCustomComputedBooleanProperty(String name, CustomPropertyGenerator<Boolean> generator) {
        Core.setCustomComputedBooleanProperty(name, generator);
    }
    public static void setCustomIntegerProperty(String name, int value) {
        Core.setCustomIntegerProperty(name, value);
    }
    public static void setCustomComputedIntegerProperty(String name, CustomPropertyGenerator<Integer> generator) {
        Core.setCustomComputedIntegerProperty(name, generator);
    }
    public static void setCustomDoubleProperty(String name, double value) {
        Core.setCustomDoubleProperty(name, value);
    }
    public static void setCustomComputedDoubleProperty(String name, CustomPropertyGenerator<Double> generator) {
        Core.setCustomComputedDoubleProperty(name, generator);
    }

    public static RoxDynamicAPI dynamicAPI() {
        // Each call wraps a new Core dynamic API built over a fresh AndroidEntities.
        return new RoxDynamicAPI(Core.dynamicAPI(new AndroidEntities()));
    }

    public static void unfreeze() {
        // Does nothing if setup was never called, or when no API key was configured and so no
        // client exists.
        if (Rox.instance != null && Rox.instance.client != null) {
            Rox.instance.client.unfreeze();
        }
    }

    /**
     * Delegates directly to Core, whether or not setup found an API key.
     */
    public static void fetch() { Core.fetch(); }
}
