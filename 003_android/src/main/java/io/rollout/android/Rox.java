/*
 * Static entry point that wires the Android platform into Core. setup builds the settings,
 * file-backed storage, device properties, optional embedded configuration, a freeze manager and
 * persisted flag overrides, then starts Core and registers lifecycle callbacks. A foreground event
 * unfreezes UntilForeground flags and calls client.setup again. The static freezeManager and
 * flagOverrides start as defaults at class load, with in-memory overrides, and setup replaces
 * both, so calls made before setup act on the defaults. Most other methods forward directly to
 * Core.
 */
package io.rollout.android;

import android.app.Application;

import io.rollout.android.client.AndroidEntities;
import io.rollout.android.client.ApplicationLifecycleHandler;
import io.rollout.android.client.RoxOptions;
import io.rollout.android.reporting.AndroidDeviceProperties;
import io.rollout.client.Client;
import io.rollout.client.Core;
import io.rollout.client.CoreState;
import io.rollout.client.DynamicAPI;
import io.rollout.configuration.EmbeddedCacheConfiguration;
import io.rollout.configuration.RoxContainer;
import io.rollout.exceptions.UserSpaceExceptionHandler;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.flags.FlagFreezeManager;
import io.rollout.flags.FlagFreezeManagerImpl;
import io.rollout.flags.FlagOverrides;
import io.rollout.flags.FlagOverridesImpl;
import io.rollout.flags.FlagOverridesSerializer;
import io.rollout.flags.Freeze;
import io.rollout.flags.RoxStringBase;
import io.rollout.io.FileStorageEntryFactory;
import io.rollout.io.InMemoryStorageEntry;
import io.rollout.io.Storage;
import io.rollout.io.StorageEntryFactory;
import io.rollout.io.StorageImpl;
import io.rollout.properties.CustomPropertyGenerator;
import io.rollout.properties.CustomPropertyGeneratorWithContext;

import java.util.Collection;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.annotation.Nonnull;

public class Rox {


    public static Future<CoreState> setup(Application application) {
        return setup(application, null, null);
    }

    public static Future<CoreState> setup(Application application, String roxKey) {
        return setup(application, roxKey, null);
    }

    public static Future<CoreState> setup(Application application, RoxOptions roxOptions) {
        return setup(application, null, roxOptions);
    }

    /**
     * Either the key or the options may be null; a null key falls back to the manifest in
     * AndroidSettings.
     */
    public static Future<CoreState> setup(Application application, String roxKey, RoxOptions roxOptions) {

        if (roxOptions == null) {
            // Building options also installs an AndroidLogger at the silent level as the global
            // logger.
            roxOptions = new RoxOptions.Builder().withVerboseLevel(RoxOptions.VerboseLevel.VERBOSE_LEVEL_SILENT).build();
        }

        AndroidSettings settings = new AndroidSettings(application, roxKey, roxOptions.getProxyConfig());

        // Without a key from the argument or the manifest, a task that is already done with
        // CoreState.Initial is returned. Core, storage and lifecycle hooks are left untouched.
        if (settings.getRoxKey() == null) {
            // The task wraps a no-op Runnable with CoreState.Initial as its result, and run()
            // completes it, so get() on the returned future returns Initial at once.
            FutureTask<CoreState> task = new FutureTask<>(new Runnable() {
                @Override
                public void run() {
                }
            }, CoreState.Initial);
            task.run();
            return task;
        }

        String cachePath = settings.getWritableCachePath();

        // The same factory later creates the overrides entry, so overrides and other storage share
        // cachePath.
        StorageEntryFactory storageEntryFactory = new FileStorageEntryFactory(cachePath);
        Storage storage = new StorageImpl(storageEntryFactory);

        AndroidDeviceProperties deviceProperties = new AndroidDeviceProperties(settings.getRoxKey(),
                application,
                roxOptions);

        TargetGroupLinkArchiver targetGroupLinkArchiver =
                new TargetGroupLinkArchiver(storage.getTargetGroupStorage());

        ApplicationBuildConfig applicationBuildConfig =
                new ApplicationBuildConfig(application.getApplicationContext());

        // A null byte array means no embedded configuration, and Core.setup then receives null for
        // it.
        byte[] embedded = applicationBuildConfig.getEmbeddedConfiguration();
        EmbeddedCacheConfiguration embeddedCacheConfiguration = null;
        if (embedded != null) {
            embeddedCacheConfiguration = new EmbeddedCacheConfiguration(embedded, storage.getConfigurationStorage());
        }

        // Replaces the static default with one using the freeze mode from the options. This must
        // come before the overrides below, which take this manager.
        freezeManager = new FlagFreezeManagerImpl(Core.getFeatureFlagsRepository(), Core.getVariantsPubsub(), roxOptions.getFreeze());

        // Overrides are now persisted in the "io.rollout.overrides"/"values" entry instead of the
        // in-memory default.
        flagOverrides =
                new FlagOverridesImpl(Core.getFeatureFlagsRepository(), Core.getVariantsPubsub(), storageEntryFactory.createEntry("io.rollout.overrides", "values", new FlagOverridesSerializer()), freezeManager);

        // When Core reports setup complete, every frozen flag is released.
        Future<CoreState> state = Core.setup(settings, roxOptions, deviceProperties, storage, targetGroupLinkArchiver, embeddedCacheConfiguration,
                new Core.SetupListener() {
                    @Override
                    public void onCoreSetupComplete() {
                        freezeManager.unfreeze();
                    }
                });

        ApplicationLifecycleHandler applicationLifecycleHandler = new ApplicationLifecycleHandler(new ApplicationLifecycleHandler.Events() {
            @Override
            public void onForegroundEvent() {
                // Before Core has a client, foreground events do nothing.
                Client client = Core.getInstance().getClient();
                if (client != null) {
                    freezeManager.unfreeze(Freeze.UntilForeground);
                    client.setup();
                }
            }

            @Override
            public void onBackgroundEvent() {
            }
        });

        // Each call to setup registers a new handler for both activity and component callbacks.
        application.registerActivityLifecycleCallbacks(applicationLifecycleHandler);
        application.registerComponentCallbacks(applicationLifecycleHandler);

        return state;
    }

    public static void shutdown() {
        Core.shutdown();
    }

    public static void register(RoxContainer container) {
        // The single-argument form registers under the empty namespace.
        register("", container);
    }

    public static void register(String namespace, RoxContainer container) {
        Core.register(namespace, container);
    }

    public static void setCustomStringProperty(String name, String value) {
        Core.setCustomStringProperty(name, value);
    }

    public static void setCustomComputedStringProperty(String name, CustomPropertyGenerator<String> getValue) {
        Core.setCustomComputedStringProperty(name, getValue);
    }

    public static void setCustomComputedStringProperty(String name, CustomPropertyGeneratorWithContext<String> getValue) {
        Core.setCustomComputedStringProperty(name, getValue);
    }

    public static void setCustomSemverProperty(String name, String value) {
        Core.setCustomSemverProperty(name, value);
    }

    public static void setCustomComputedSemverProperty(String name, CustomPropertyGenerator<String> getValue) {
        Core.setCustomComputedSemverProperty(name, getValue);
    }

    public static void setCustomComputedSemverProperty(String name, CustomPropertyGeneratorWithContext<String> getValue) {
        Core.setCustomComputedSemverProperty(name, getValue);
    }

    public static void setCustomBooleanProperty(String name, boolean value) {
        Core.setCustomBooleanProperty(name, value);
    }

    public static void setCustomComputedBooleanProperty(String name, CustomPropertyGenerator<Boolean> getValue) {
        Core.setCustomComputedBooleanProperty(name, getValue);
    }

    public static void setCustomComputedBooleanProperty(String name, CustomPropertyGeneratorWithContext<Boolean> getValue) {
        Core.setCustomComputedBooleanProperty(name, getValue);
    }

    public static void setCustomIntegerProperty(String name, int value) {
        Core.setCustomIntegerProperty(name, value);
    }

    public static void setCustomComputedIntegerProperty(String name, CustomPropertyGenerator<Integer> getValue) {
        Core.setCustomComputedIntegerProperty(name, getValue);
    }

    public static void setCustomComputedIntegerProperty(String name, CustomPropertyGeneratorWithContext<Integer> getValue) {
        Core.setCustomComputedIntegerProperty(name, getValue);
    }

    public static void setCustomDoubleProperty(String name, double value) {
        Core.setCustomDoubleProperty(name, value);
    }

    public static void setCustomComputedDoubleProperty(String name, CustomPropertyGenerator<Double> getValue) {
        Core.setCustomComputedDoubleProperty(name, getValue);
    }

    public static void setCustomComputedDoubleProperty(String name, CustomPropertyGeneratorWithContext<Double> getValue) {
        Core.setCustomComputedDoubleProperty(name, getValue);
    }

    public static void setGlobalContext(io.rollout.context.Context context) {
        Core.setContext(context);
    }

    public static void setUserspaceUnhandledErrorHandler(UserSpaceExceptionHandler handler) {
        Core.setUserSpaceExceptionHandler(handler);
    }

    public static DynamicAPI dynamicAPI() {
        return Core.dynamicAPI(new AndroidEntities());
    }

    public static void unfreeze() {
        // Acts on whichever manager is current, which is the class-load default before setup runs.
        freezeManager.unfreeze();
    }

    public static void unfreeze(String namespace) {
        freezeManager.unfreeze(namespace);
    }

    public static void fetch() {
        Core.fetch();
    }

    public static Collection<RoxStringBase> getFlags() {
        return Core.getFeatureFlagsRepository().getFlagsForNamespace(null);
    }

    /**
     * Static fields are set up in text order, so this one exists before flagOverrides below reads
     * it.
     */
    @Nonnull
    private static FlagFreezeManager freezeManager = new FlagFreezeManagerImpl(Core.getFeatureFlagsRepository(), Core.getVariantsPubsub(), null);

    /**
     * Before setup this holds overrides in memory only, and setup swaps in a file-backed one.
     */
    @Nonnull
    private static FlagOverrides flagOverrides = new FlagOverridesImpl(Core.getFeatureFlagsRepository(), Core.getVariantsPubsub(), new InMemoryStorageEntry(), freezeManager);

    @Nonnull
    public static FlagOverrides getOverrides() {
        return flagOverrides;
    }

}
