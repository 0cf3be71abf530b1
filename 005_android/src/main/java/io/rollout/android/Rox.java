/*
 * Provides the single SDK entry point for an Android app. setup builds one Rox instance, which
 * reads settings, seeds built-in custom properties from the device, starts Core and hooks the
 * app's lifecycle callbacks. On each return to the foreground it pairs a test device or a target
 * group when one is pending, then runs client setup again. The static property setters, register,
 * getContainer, dynamicAPI and fetch forward straight to Core without touching the Rox instance.
 * unfreeze is the one static method that uses the stored instance and its client.
 */
package io.rollout.android;

import android.app.Application;

import io.rollout.android.client.AndroidEntities;
import io.rollout.android.client.ApplicationLifecycleHandler;
import io.rollout.android.client.RoxDynamicAPI;
import io.rollout.android.client.RoxOptions;
import io.rollout.android.client.TargetGroupPair;
import io.rollout.android.client.TestDevicePair;
import io.rollout.android.reporting.AndroidDeviceProperties;
import io.rollout.client.Client;
import io.rollout.client.Core;
import io.rollout.configuration.RoxContainer;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.io.ObjectsArchive;
import io.rollout.networking.URLBuilder;
import io.rollout.properties.CustomPropertyGenerator;
import io.rollout.reporting.DeviceProperties;

import java.util.Map;

public class Rox {

    /**
     * Set once by setup and never cleared, so null here means setup has not run.
     */
    private static Rox instance;
    private Application application;
    private AndroidSettings settings;

    private ApplicationLifecycleHandler lifecycleHandler;
    private RoxOptions options;

    private TargetGroupPair targetGroupPair;
    private TargetGroupLinkArchiver targetGroupLinkArchiver;

    /**
     * Package-private and left null when no key is configured, which is why the lifecycle
     * callbacks and unfreeze check it before use.
     */
    Client client;

    private AndroidDeviceProperties deviceProperties;

    /**
     * Setup the rollout library in your application class. And use default silent mode.
     *
     * @param app An android application
     */
    public static void setup(Application app){
            // The one-argument form builds options with the silent verbose level and delegates, so
            // it passes through the same single-instance guard.
            setup(app, new RoxOptions.Builder().withVerboseLevel(RoxOptions.VerboseLevel.VERBOSE_LEVEL_SILENT).build());
    }

    /**
     * Setup the rollout library in your application class
     *
     * @param app An android application
     * @param sdkOptions Options for Rollout SDK
     */
    public static void setup(Application app, RoxOptions sdkOptions) {
        // A second call returns without effect, so the application and options from the first call
        // stay in force and later options are ignored.
        if (instance != null) {
            return;
        }

        instance = new Rox(app, sdkOptions);
    }

    /**
     * Initialize the rollout library
     *
     * @param sdkOptions Options for Rollout SDK
     */
    private Rox(Application application, RoxOptions sdkOptions) {
        this.application = application;
        this.options = sdkOptions;
        this.settings = new AndroidSettings(application);

        //check if settings initialized
        if (settings.getRoxKey() == null) {
            // Early return leaves client null, so unfreeze then does nothing.
            return;
        }

        // The false argument is what the device properties record as the disabled-initial-state
        // value.
        this.deviceProperties = new AndroidDeviceProperties(settings.getRoxKey(), false, this.application, settings);

        // The AndroidDeviceProperties constructor has already populated this map, so it can be
        // read right away.
        Map<String, String> properties = this.deviceProperties.getAllProperties();

        //Set predefined custom properties
        setCustomSemverProperty(propertyKey(DeviceProperties.PropertyType.OS_VER), properties.get(DeviceProperties.PropertyType.OS_VER.toString()));
        // These predefined properties copy device values into Core under rox-prefixed names, and
        // they are set before Core.setup is called.
        setCustomSemverProperty(propertyKey(DeviceProperties.PropertyType.APP_RELEASE), properties.get(DeviceProperties.PropertyType.APP_RELEASE.toString()));
        setCustomStringProperty(propertyKey(DeviceProperties.PropertyType.DISTINCT_ID), properties.get(DeviceProperties.PropertyType.DISTINCT_ID.toString()));
        setCustomStringProperty(propertyKey(DeviceProperties.PropertyType.PLATFORM), properties.get(DeviceProperties.PropertyType.PLATFORM.toString()));
        setCustomStringProperty(propertyKey(DeviceProperties.PropertyType.LANG), properties.get(DeviceProperties.PropertyType.LANG.toString()));
        // Device properties store screen sizes as decimal strings, so they are parsed back into
        // ints for the integer setter.
        setCustomIntegerProperty(propertyKey(DeviceProperties.PropertyType.SCREEN_HEIGHT), Integer.valueOf(properties.get(DeviceProperties.PropertyType.SCREEN_HEIGHT.toString())));
        setCustomIntegerProperty(propertyKey(DeviceProperties.PropertyType.SCREEN_WIDTH), Integer.valueOf(properties.get(DeviceProperties.PropertyType.SCREEN_WIDTH.toString())));

        // The same archiver instance is handed to TargetGroupPair and to Core.setup, and its
        // archive lives under the writable cache path.
        targetGroupLinkArchiver = new TargetGroupLinkArchiver(new ObjectsArchive("io.rollout.targetGroupLinks", settings.getWritableCachePath()));
        targetGroupPair = new TargetGroupPair(targetGroupLinkArchiver, this.application);

        Core.setup(settings, sdkOptions, deviceProperties, targetGroupLinkArchiver);
        // The client is fetched from Core only after Core.setup has been called with these
        // settings.
        client = Core.getInstance().getClient();

        lifecycleHandler = new ApplicationLifecycleHandler(new ApplicationLifecycleHandler.Events() {
            @Override
            public final void onForegroundEvent() {
                // A new TestDevicePair is built on each foreground event, so its readiness is
                // checked afresh every time.
                TestDevicePair testDevicePair = new TestDevicePair(Rox.this.application, deviceProperties);

                // Only one branch runs. A ready test-device pairing takes priority over a pending
                // target-group pairing, and every branch ends in client.setup, either from a
                // completion handler or directly.
                if (testDevicePair.isReadyToPair()) {
                    // The pairing URL combines Core's buid, the configured environment and the
                    // pairing id from the test device.
                    testDevicePair.pair(new URLBuilder
                            (Core.getInstance().getBuid(), settings.getRolloutEnvironment()).buildForPairing(testDevicePair.getPairingId()),
                            new TestDevicePair.Handler() {
                                @Override
                                public final void onCompletion() {
                                    if (client != null) client.setup();
                                }
                            });
                } else if (targetGroupPair.isPairingTargetGroup()) {
                    targetGroupPair.pairTargetGroup(new TargetGroupPair.Handler() {
                        @Override
                        public final void onCompletion() {
                            if (client != null) client.setup();
                        }
                    });
                } else {
                    if (client != null) client.setup();
                }
            }

            @Override
            public final void onBackgroundEvent() {
            }
        }
        );

        // Registered last, so foreground events reach the handler only after Core and the client
        // have been set up. The same handler serves as both the activity and the component
        // callbacks.
        application.registerActivityLifecycleCallbacks(lifecycleHandler);
        application.registerComponentCallbacks(lifecycleHandler);
    }

    /**
     * Register rollout configuration class during setup
     *
     * @param container Your configuration class
     */
    public static void register(RoxContainer container) {
        // Forwards to Core and does not consult the Rox instance.
        Core.register(container);
    }

    /**
     * Returns an instance of a container in your application by its class
     *
     * @param containerClass the class of container
     * @return the registered container instance
     */
    public static RoxContainer getContainer(Class containerClass) {
        return Core.getContainer(containerClass);
    }

    public static void setCustomStringProperty(String name, String value) {
        Core.setCustomStringProperty(name, value);
    }

    public static void setCustomComputedStringProperty(String name, CustomPropertyGenerator<String> generator) {
        Core.setCustomComputedStringProperty(name, generator);
    }

    /**
     * @param value Valid semver value, e.g. "1.343.24"
     */
    public static void setCustomSemverProperty(String name, String value) {
        Core.setCustomSemverProperty(name, value);
    }

    /**
     * @param generator The value should be in a valid semver format, e.g. "1.343.24"
     */
    public static void setCustomComputedSemverProperty(String name, CustomPropertyGenerator<String> generator) {
        Core.setCustomComputedSemverProperty(name, generator);
    }

    public static void setCustomBooleanProperty(String name, boolean value) {
        Core.setCustomBooleanProperty(name, value);
    }

    public static void setCustomComputedBooleanProperty(String name, CustomPropertyGenerator<Boolean> generator) {
        Core.setCustomComputedBooleanProperty(name, generator);
    }

    /**
     * @param value Integer only, no decimals, no scientific notation
     */
    public static void setCustomIntegerProperty(String name, int value) {
        Core.setCustomIntegerProperty(name, value);
    }

    /**
     * @param generator The value should be in integer format with no decimals, no scientific notation
     */
    public static void setCustomComputedIntegerProperty(String name, CustomPropertyGenerator<Integer> generator) {
        Core.setCustomComputedIntegerProperty(name, generator);
    }

    public static void setCustomDoubleProperty(String name, double value) {
        Core.setCustomDoubleProperty(name, value);
    }

    public static void setCustomComputedDoubleProperty(String name, CustomPropertyGenerator<Double> generator) {
        Core.setCustomComputedDoubleProperty(name, generator);
    }

    private static String propertyKey(DeviceProperties.PropertyType propertyType) {
        // Prefixes the property type's string form with rox and a dot. For example, a type whose
        // string form is X gives the key rox.X.
        return String.format("%s.%s", "rox", propertyType.toString());
    }

    public static RoxDynamicAPI dynamicAPI() {
        // Each call wraps a new Core dynamic API built with fresh AndroidEntities, so callers get
        // a new RoxDynamicAPI object every time.
        return new RoxDynamicAPI(Core.dynamicAPI(new AndroidEntities()));
    }

    /**
     * Re-enables the SDK after it has been frozen
     */
    public static void unfreeze() {
        // Both checks are needed: instance is null before setup, and client stays null when no key
        // was configured.
        if (instance != null && instance.client != null) {
            instance.client.unfreeze();
        }
    }

    public static void fetch(){
        // Like the property setters, this goes straight to Core without checking the instance.
        Core.fetch();
    }
}
