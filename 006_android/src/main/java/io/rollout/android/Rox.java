/*
 * Builds one static SDK instance on the first setup call and wires Android device data, caching,
 * embedded configuration and freeze handling into Core. Every later setup call is ignored, and the
 * constructor stops early when settings hold no Rox key, which leaves the instance's collaborators
 * null. Otherwise it copies device properties into custom properties, sets up Core with an
 * optional embedded configuration, applies any configured freeze, and registers a lifecycle
 * handler that unfreezes and refreshes the client on foreground. The static property, register,
 * dynamicAPI and fetch methods go straight to Core, while unfreeze goes through the instance's
 * client.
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
import io.rollout.flags.Freeze;
import io.rollout.configuration.EmbeddedCacheConfiguration;
import io.rollout.configuration.RoxContainer;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.flags.FlagFreezeDispatcher;
import io.rollout.io.ObjectsArchive;
import io.rollout.properties.CustomPropertyGenerator;
import io.rollout.remoteconfiguration.RemoteConfigurationFreezeDispatcher;
import io.rollout.reporting.DeviceProperties.PropertyType;

import java.util.Map;

/**
 * Rollout Rox SDK (Android)
 */
public class Rox {
    /**
     * Assigned by the first setup call and never reset in this class.
     */
    private static Rox instance;

    private TargetGroupLinkArchiver targetGroupLinkArchiver;
    private TargetGroupPair targetGroupPair;
    private AndroidDeviceProperties deviceProperties;
    private AndroidSettings settings;
    private FlagFreezeDispatcher flagFreezeDispatcher;
    private RemoteConfigurationFreezeDispatcher remoteConfigurationFreezeDispatcher;
    private RoxOptions options;
    private Application application;
    private ApplicationLifecycleHandler lifecycleHandler;
    private Client client;

    /**
     * Assign default SDK options
     *
     * @param application current {@link Application}
     */
    public static void setup(Application application) {
        // Default options set only the verbose level, to silent; no freeze or impression handler
        // is given.
        setup(application, new RoxOptions.Builder()
                .withVerboseLevel(RoxOptions.VerboseLevel.VERBOSE_LEVEL_SILENT).build());
    }

    /**
     * Configure {@link RoxOptions}
     *
     * @param application  current {@link Application}
     * @param sdkOptions    {@link RoxOptions}
     */
    public static void setup(Application application, RoxOptions sdkOptions) {
        // A second call with different options is ignored, so the options from the first call stay
        // in effect.
        if(instance != null) {
            return; // already setup
        }
        // The instance is stored even when the constructor returned early for a missing key, so a
        // later setup cannot retry with a key.
        instance = new Rox(application, sdkOptions);
    }

    /**
     * When settings carry no Rox key, construction stops right here and every other field stays
     * null, so static calls that reach into the instance, such as unfreeze, do nothing.
     */
    private Rox(Application application, RoxOptions sdkOptions) {
        this.application = application;
        this.options = sdkOptions;
        this.settings = new AndroidSettings(application);
        if (null == this.settings.getRoxKey()) {
            return; // no Rox key found. exiting
        }

        deviceProperties = new AndroidDeviceProperties(settings.getRoxKey(),
               false,
               this.application, settings);

        // Seven device values are copied into custom properties named by propertyName. The screen
        // sizes are parsed back to int because initProperties stores them as strings, and
        // Integer.valueOf throws if one is null or not numeric.
        Map<String,String> properties = deviceProperties.getAllProperties();
        setCustomSemverProperty(propertyName(PropertyType.OS_VER), properties.get(PropertyType.OS_VER.toString()));
        setCustomSemverProperty(propertyName(PropertyType.APP_RELEASE), properties.get(PropertyType.APP_RELEASE.toString()));
        setCustomStringProperty(propertyName(PropertyType.DISTINCT_ID), properties.get(PropertyType.DISTINCT_ID.toString()));
        setCustomStringProperty(propertyName(PropertyType.PLATFORM), properties.get(PropertyType.PLATFORM.toString()));
        setCustomStringProperty(propertyName(PropertyType.LANG), properties.get(PropertyType.LANG.toString()));
        setCustomIntegerProperty(propertyName(PropertyType.SCREEN_HEIGHT), Integer.valueOf(properties.get(PropertyType.SCREEN_HEIGHT.toString())));
        setCustomIntegerProperty(propertyName(PropertyType.SCREEN_WIDTH), Integer.valueOf(properties.get(PropertyType.SCREEN_WIDTH.toString())));

        // Target-group links get their own archive in the writable cache path, and the same
        // archiver is shared by TargetGroupPair and Core.
        targetGroupLinkArchiver = new TargetGroupLinkArchiver(new ObjectsArchive(
                "io.rollout.targetGroupLinks",
                settings.getWritableCachePath()));

        targetGroupPair = new TargetGroupPair(targetGroupLinkArchiver, application);

        // An embedded BuildConfig configuration, if present, is passed to Core together with a
        // separate archive in the cache path; without one, Core receives null.
        byte[] embeddedConfiguration = new ApplicationBuildConfig(application.getApplicationContext()).getEmbeddedConfiguration();
        Core.setup(
                settings,
                sdkOptions,
                deviceProperties,
                targetGroupLinkArchiver,
                embeddedConfiguration != null
                    ? new EmbeddedCacheConfiguration(
                        embeddedConfiguration,
                        new ObjectsArchive("io.rollout.configuration", settings.getWritableCachePath()))
                    : null
        );
        // Core.setup must run before this line, because the client comes from Core's singleton.
        client = Core.getInstance().getClient();

        // Both dispatchers take Core's pubsubs, which come from Core after the setup above,
        // together with the freeze from options, which may be null.
        flagFreezeDispatcher = new FlagFreezeDispatcher(Core.getVariantsPubsub(), sdkOptions.getFreeze());
        remoteConfigurationFreezeDispatcher = new RemoteConfigurationFreezeDispatcher(Core.getRemoteConfigurationPubsub(), sdkOptions.getFreeze());

        // Apply the configured freeze to the current flags and remote configurations right away
        if (sdkOptions.getFreeze() != null) {
            flagFreezeDispatcher.dispatch(client.getFlags(null));
            remoteConfigurationFreezeDispatcher.dispatch(client.getRemoteConfigurations(null));
        }

        // On each foreground event the client lifts UntilForeground freezes with a null namespace
        // and runs setup(false) again. Background events do nothing.
        lifecycleHandler = new ApplicationLifecycleHandler(new ApplicationLifecycleHandler.Events() {
            @Override
            public void onForegroundEvent() {
                if (client != null) {
                    client.unfreeze(null, Freeze.UntilForeground);
                    client.setup(false);
                }
            }

            @Override
            public void onBackgroundEvent() {}
        });

        // The handler is registered for both activity lifecycle and component callbacks, so it
        // receives every event it uses to detect foreground and background.
        application.registerActivityLifecycleCallbacks(lifecycleHandler);
        application.registerComponentCallbacks(lifecycleHandler);
    }

    public static void register(String namespace, RoxContainer container) {
        Core.register(namespace, container);
    }

    /**
     * Joins "rox" and the enum's string with a dot, so a type whose toString is "X" gives "rox.X".
     */
    private static String propertyName(PropertyType propertyType) {
        return String.format("%s.%s", "rox", propertyType.toString());
    }

    public static void setCustomStringProperty(String key, String value) {
        Core.setCustomStringProperty(key, value);
    }

    public static void setCustomComputedStringProperty(String key, CustomPropertyGenerator<String> valueGenerator) {
        Core.setCustomComputedStringProperty(key, valueGenerator);
    }

    public static void setCustomSemverProperty(String key, String value) {
        Core.setCustomSemverProperty(key, value);
    }

    public static void setCustomComputedSemverProperty(String key, CustomPropertyGenerator<String> valueGenerator) {
        Core.setCustomComputedSemverProperty(key, valueGenerator);
    }

    public static void setCustomBooleanProperty(String key, boolean value) {
        Core.setCustomBooleanProperty(key, value);
    }

    public static void setCustomComputedBooleanProperty(String key, CustomPropertyGenerator<Boolean> valueGenerator) {
        Core.setCustomComputedBooleanProperty(key, valueGenerator);
    }

    public static void setCustomIntegerProperty(String key, int value) {
        Core.setCustomIntegerProperty(key, value);
    }

    public static void setCustomComputedIntegerProperty(String key, CustomPropertyGenerator<Integer> valueGenerator) {
        Core.setCustomComputedIntegerProperty(key, valueGenerator);
    }

    public static void setCustomDoubleProperty(String key, double value) {
        Core.setCustomDoubleProperty(key, value);
    }

    public static void setCustomComputedDoubleProperty(String key, CustomPropertyGenerator<Double> valueGenerator) {
        Core.setCustomComputedDoubleProperty(key, valueGenerator);
    }

    /**
     * Dynamic API provider
     *
     * @return RoxDynamicAPI
     */
    public static RoxDynamicAPI dynamicAPI() {
        // Each call makes a new wrapper around Core's dynamic API built with Android entity types.
        return new RoxDynamicAPI(Core.dynamicAPI(new AndroidEntities()));
    }

    /**
     * Does nothing unless setup has built an instance with a Rox key; otherwise instance or client
     * is null.
     */
    public static void unfreeze() {
        if (instance != null && instance.client != null) {
            instance.client.unfreeze();
        }
    }

    /**
     * Uses the same guard as unfreeze() but unfreezes only the given namespace.
     */
    public static void unfreeze(String namespace) {
        if (instance != null && instance.client != null) {
            instance.client.unfreeze(namespace);
        }
    }

    /**
     * Goes straight to Core, so it does not check whether setup ran or found a key.
     */
    public static void fetch() {
        Core.fetch();
    }
}
