// Stand-in for the core library's Core (the real core can't be had): containers, custom properties,
// the configuration (embedded, cached, fetched) and the values it gives flags. The configuration
// server is the one the system property rox.server names; with none set nothing is fetched.
package io.rollout.client;

import io.rollout.configuration.EmbeddedCacheConfiguration;
import io.rollout.configuration.RoxContainer;
import io.rollout.context.Context;
import io.rollout.context.MergedContext;
import io.rollout.exceptions.UserSpaceExceptionHandler;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;
import io.rollout.flags.FlagImpression;
import io.rollout.io.ObjectsArchive;
import io.rollout.io.Storage;
import io.rollout.io.StorageEntry;
import io.rollout.logging.Logging;
import io.rollout.properties.CustomPropertyGenerator;
import io.rollout.properties.CustomPropertyGeneratorWithContext;
import io.rollout.remoteconfiguration.RemoteConfigurationBase;
import io.rollout.reporting.DeviceProperties;
import io.rollout.utils.Pubsub;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Core {
    /** The setting (a Java system property) that names the configuration server's base URL. */
    public static final String SERVER_PROPERTY = "rox.server";

    public interface SetupListener {
        void onCoreSetupComplete();
    }

    private static Core instance = new Core();
    private static Client client;

    private final FeatureFlagsRepository featureFlagsRepository = new FeatureFlagsRepository();
    private final FeatureFlagsSetter featureFlagsSetter = new FeatureFlagsSetter();
    private final Pubsub<BaseVariant> variantsPubsub = new Pubsub<>();
    private final Pubsub<RemoteConfigurationBase<?>> remoteConfigurationPubsub = new Pubsub<>();
    private final Map<String, RemoteConfigurationBase<?>> remoteConfigurations = new LinkedHashMap<>();
    private final Map<Class<?>, RoxContainer> containers = new HashMap<>();
    private final Map<String, Object> customProperties = new HashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Context context;
    private UserSpaceExceptionHandler userSpaceExceptionHandler;
    private Settings settings;
    private OptionsBase options;
    private DeviceProperties deviceProperties;
    private TargetGroupLinkArchiver targetGroupLinkArchiver;
    private StorageEntry<String> cache;
    private JSONObject configuration = new JSONObject();
    private List<String> targetGroupLinks = new ArrayList<>();
    private boolean shutdown;

    public static Core getInstance() {
        return instance;
    }

    public Client getClient() {
        return client;
    }

    /** A stable hash of the registered flag names. */
    public String getBuid() {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            for (String name : new TreeSet<>(featureFlagsRepository.getAllFlags().keySet())) {
                md5.update((name + "\n").getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setup(Settings settings, OptionsBase options, DeviceProperties deviceProperties,
                             TargetGroupLinkArchiver targetGroupLinkArchiver) {
        setup(settings, options, deviceProperties, targetGroupLinkArchiver, null);
    }

    public static void setup(Settings settings, OptionsBase options, DeviceProperties deviceProperties,
                             TargetGroupLinkArchiver targetGroupLinkArchiver, EmbeddedCacheConfiguration embedded) {
        instance.init(settings, options, deviceProperties, targetGroupLinkArchiver, embedded,
                new ObjectsArchive("io.rollout.configuration", settings.getWritableCachePath()));
    }

    /** Sets up, then fetches in the background; the future is done once the first fetch is. */
    public static Future<CoreState> setup(Settings settings, OptionsBase options, DeviceProperties deviceProperties,
                                          Storage storage, TargetGroupLinkArchiver targetGroupLinkArchiver,
                                          EmbeddedCacheConfiguration embedded, final SetupListener listener) {
        instance.init(settings, options, deviceProperties, targetGroupLinkArchiver, embedded, storage.getConfigurationStorage());
        return instance.executor.submit(new Callable<CoreState>() {
            @Override
            public CoreState call() {
                fetch();
                if (listener != null) {
                    listener.onCoreSetupComplete();
                }
                return CoreState.SetUp;
            }
        });
    }

    private void init(Settings settings, OptionsBase options, DeviceProperties deviceProperties,
                      TargetGroupLinkArchiver targetGroupLinkArchiver, EmbeddedCacheConfiguration embedded,
                      StorageEntry<String> cache) {
        this.settings = settings;
        this.options = options;
        this.deviceProperties = deviceProperties;
        this.targetGroupLinkArchiver = targetGroupLinkArchiver;
        this.cache = embedded != null ? embedded.getCache() : cache;
        if (embedded != null) {
            applyConfiguration(new String(embedded.getConfiguration(), StandardCharsets.UTF_8));
        }
        loadCachedConfiguration();
        client = new Client(this);
    }

    void loadCachedConfiguration() {
        String cached = settings.isCachingDisabled() ? null : cache.read();
        if (cached != null) {
            applyConfiguration(cached);
        }
    }

    private synchronized void applyConfiguration(String text) {
        try {
            configuration = new JSONObject(text);
            targetGroupLinks = targetGroupLinkArchiver.getTargetGroupLinks();
        } catch (JSONException e) {
            Logging.getLogger().error("Configuration is not JSON", e);
        }
    }

    /** GET server/config/key with the device's query-string parts and the joined target groups. */
    synchronized void fetchConfiguration() {
        String server = System.getProperty(SERVER_PROPERTY);
        if (settings == null || shutdown) {
            return;
        }
        if (server == null) {
            Logging.getLogger().warn("No configuration server set (system property %s); not fetching", SERVER_PROPERTY);
            return;
        }
        Map<String, String> parameters = new LinkedHashMap<>(deviceProperties.getQueryStringParts());
        parameters.put("targetGroups", String.join(",", targetGroupLinkArchiver.getTargetGroupLinks()));
        StringBuilder url = new StringBuilder(server).append("/config/").append(encode(settings.getRoxKey()));
        char separator = '?';
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (parameter.getValue() != null) {
                url.append(separator).append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
                separator = '&';
            }
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logging.getLogger().error("Fetch failed: HTTP %d", connection.getResponseCode());
                return;
            }
            String text;
            try (InputStream in = connection.getInputStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            applyConfiguration(text);
            if (!settings.isCachingDisabled()) {
                cache.write(text);
            }
        } catch (java.io.IOException e) {
            Logging.getLogger().error("Fetch failed", e);
            return;
        }
        if (options.getConfigurationFetchedHandler() != null) {
            options.getConfigurationFetchedHandler().onConfigurationFetched();
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    public static void fetch() {
        instance.fetchConfiguration();
    }

    public static void shutdown() {
        instance.shutdown = true;
        instance.executor.shutdownNow();
    }

    /** The configured value of a flag: its target group's (once joined), else the configuration's, else null. */
    public synchronized String evaluate(String flagName, MergedContext context) {
        Object rule = ruleOf(flagName);
        if (!(rule instanceof JSONObject)) {
            return rule == null ? null : String.valueOf(rule);
        }
        JSONObject object = (JSONObject) rule;
        JSONObject values = object.optJSONObject("values");
        if (object.has("property") && values != null) {
            Object property = propertyValue(object.optString("property"), context);
            if (property != null && values.has(String.valueOf(property))) {
                return values.optString(String.valueOf(property));
            }
        }
        return object.optString("value", null);
    }

    private Object ruleOf(String flagName) {
        JSONObject groups = configuration.optJSONObject("targetGroups");
        for (String link : targetGroupLinks) {
            JSONObject group = groups == null ? null : groups.optJSONObject(link);
            JSONObject flags = group == null ? null : group.optJSONObject("flags");
            if (flags != null && flags.has(flagName)) {
                return flags.opt(flagName);
            }
        }
        JSONObject flags = configuration.optJSONObject("flags");
        return flags == null ? null : flags.opt(flagName);
    }

    private Object propertyValue(String name, Context context) {
        Object property = customProperties.get(name);
        try {
            if (property instanceof CustomPropertyGenerator) {
                return ((CustomPropertyGenerator<?>) property).generateProperty();
            }
            if (property instanceof CustomPropertyGeneratorWithContext) {
                return ((CustomPropertyGeneratorWithContext<?>) property).generateProperty(context);
            }
        } catch (Exception e) {
            if (userSpaceExceptionHandler != null) {
                userSpaceExceptionHandler.handleException(e);
            } else {
                Logging.getLogger().error("Custom property " + name + " failed", e);
            }
            return null;
        }
        if (property == null && !customProperties.containsKey(name) && options != null && options.getDynamicPropertyRule() != null) {
            return options.getDynamicPropertyRule().invoke(name, context);
        }
        return property;
    }

    public synchronized Object getRemoteConfigurationValue(String name) {
        JSONObject values = configuration.optJSONObject("remoteConfigurations");
        return values == null ? null : values.opt(name);
    }

    /** Tells the options' handlers of a flag read. */
    public void reportImpression(BaseVariant flag, String value) {
        if (options == null) {
            return;
        }
        Object rule;
        synchronized (this) {
            rule = ruleOf(flag.getName());
        }
        FlagImpression impression = new FlagImpression(value,
                rule instanceof JSONObject ? ((JSONObject) rule).optString("experiment", null) : null);
        if (options.getFlagImpressionNotifier() != null) {
            options.getFlagImpressionNotifier().onFlagImpression(impression);
        }
        if (options.getImpressionHandler() != null) {
            options.getImpressionHandler().onImpression(flag.getName(), impression);
        }
    }

    public static void register(RoxContainer container) {
        register("", container);
    }

    /** Takes the container's flag and remote configuration fields, named namespace.field. */
    public static void register(String namespace, RoxContainer container) {
        instance.containers.put(container.getClass(), container);
        for (Field field : container.getClass().getDeclaredFields()) {
            String name = namespace.isEmpty() ? field.getName() : namespace + "." + field.getName();
            Object value;
            try {
                field.setAccessible(true);
                value = field.get(container);
            } catch (IllegalAccessException e) {
                continue;
            }
            if (value instanceof BaseVariant) {
                instance.addFlag(name, (BaseVariant) value);
            } else if (value instanceof RemoteConfigurationBase) {
                RemoteConfigurationBase<?> configuration = (RemoteConfigurationBase<?>) value;
                configuration.setName(name);
                instance.remoteConfigurations.put(name, configuration);
                instance.remoteConfigurationPubsub.publish(configuration);
            }
        }
    }

    public void addFlag(String name, BaseVariant flag) {
        flag.setName(name);
        featureFlagsRepository.addFlag(flag);
        variantsPubsub.publish(flag);
    }

    public static RoxContainer getContainer(Class clazz) {
        return instance.containers.get(clazz);
    }

    Collection<RemoteConfigurationBase<?>> getRemoteConfigurations() {
        return remoteConfigurations.values();
    }

    public FeatureFlagsSetter getFeatureFlagsSetter() {
        return featureFlagsSetter;
    }

    public static FeatureFlagsRepository getFeatureFlagsRepository() {
        return instance.featureFlagsRepository;
    }

    public static Pubsub<BaseVariant> getVariantsPubsub() {
        return instance.variantsPubsub;
    }

    public static Pubsub<RemoteConfigurationBase<?>> getRemoteConfigurationPubsub() {
        return instance.remoteConfigurationPubsub;
    }

    public static DynamicAPI dynamicAPI(EntitiesProvider entities) {
        return new DynamicAPI(entities);
    }

    public static Context getContext() {
        return instance.context;
    }

    public static void setContext(Context context) {
        instance.context = context;
    }

    public static void setUserSpaceExceptionHandler(UserSpaceExceptionHandler handler) {
        instance.userSpaceExceptionHandler = handler;
    }

    private static void setProperty(String name, Object value) {
        instance.customProperties.put(name, value);
    }

    public static void setCustomStringProperty(String name, String value) { setProperty(name, value); }
    public static void setCustomSemverProperty(String name, String value) { setProperty(name, value); }
    public static void setCustomBooleanProperty(String name, boolean value) { setProperty(name, value); }
    public static void setCustomIntegerProperty(String name, int value) { setProperty(name, value); }
    public static void setCustomDoubleProperty(String name, double value) { setProperty(name, value); }
    public static void setCustomComputedStringProperty(String name, CustomPropertyGenerator<String> generator) { setProperty(name, generator); }
    public static void setCustomComputedSemverProperty(String name, CustomPropertyGenerator<String> generator) { setProperty(name, generator); }
    public static void setCustomComputedBooleanProperty(String name, CustomPropertyGenerator<Boolean> generator) { setProperty(name, generator); }
    public static void setCustomComputedIntegerProperty(String name, CustomPropertyGenerator<Integer> generator) { setProperty(name, generator); }
    public static void setCustomComputedDoubleProperty(String name, CustomPropertyGenerator<Double> generator) { setProperty(name, generator); }
    public static void setCustomComputedStringProperty(String name, CustomPropertyGeneratorWithContext<String> generator) { setProperty(name, generator); }
    public static void setCustomComputedSemverProperty(String name, CustomPropertyGeneratorWithContext<String> generator) { setProperty(name, generator); }
    public static void setCustomComputedBooleanProperty(String name, CustomPropertyGeneratorWithContext<Boolean> generator) { setProperty(name, generator); }
    public static void setCustomComputedIntegerProperty(String name, CustomPropertyGeneratorWithContext<Integer> generator) { setProperty(name, generator); }
    public static void setCustomComputedDoubleProperty(String name, CustomPropertyGeneratorWithContext<Double> generator) { setProperty(name, generator); }
}
