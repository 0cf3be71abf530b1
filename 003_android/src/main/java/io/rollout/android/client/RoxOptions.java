/*
 * Android options object built through the nested Builder. build passes every builder field to the
 * protected constructor. The constructor hands the shared options to OptionsBase and keeps the
 * Android-specific ones: verbose level, freeze mode, platform and version. Constructing it also
 * replaces the global Logging logger with either the supplied logger or an AndroidLogger at the
 * chosen verbose level. So the most recently built RoxOptions decides the logger for the whole
 * process.
 */
package io.rollout.android.client;

import io.rollout.android.AndroidLogger;
import io.rollout.client.ConfigurationFetchedHandler;
import io.rollout.client.IProxyConfig;
import io.rollout.client.ImpressionHandler;
import io.rollout.client.NetworkConfigurationsOptions;
import io.rollout.client.OptionsBase;
import io.rollout.flags.Freeze;
import io.rollout.logging.Logger;
import io.rollout.logging.Logging;
import io.rollout.properties.DynamicPropertyRule;

public class RoxOptions extends OptionsBase {

    private VerboseLevel verboseLevel;
    private Freeze freeze;
    private final String platform;
    private String version;


    public enum VerboseLevel {
        VERBOSE_LEVEL_SILENT,
        VERBOSE_LEVEL_DEBUG
    }

    protected RoxOptions(VerboseLevel verboseLevel,
                         ConfigurationFetchedHandler configurationFetchedHandler,
                         Logger logger, Freeze freeze, ImpressionHandler impressionHandler, String platform, String version, NetworkConfigurationsOptions networkConfigurationsOptions, DynamicPropertyRule dynamicPropertyRule, IProxyConfig proxyConfig, boolean disableSignatureVerification) {
        super(configurationFetchedHandler, impressionHandler, null, networkConfigurationsOptions, dynamicPropertyRule, disableSignatureVerification);
        // The proxy goes through the inherited setter rather than the super call; AndroidSettings
        // receives it from getProxyConfig.
        setProxyConfig(proxyConfig);
        this.freeze = freeze;
        this.verboseLevel = verboseLevel;
        // A custom logger takes over, and verboseLevel then only feeds getVerboseLevel.
        if (logger != null){
            Logging.setLogger(logger);
        } else{
            Logging.setLogger(new AndroidLogger(verboseLevel));
        }
        this.platform = platform;
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Rox.setup passes this to FlagFreezeManagerImpl; null is what the builder gives when
     * withFreeze is never called.
     */
    public Freeze getFreeze() {
        return freeze;
    }

    protected VerboseLevel getVerboseLevel() {
        return verboseLevel;
    }

    public String getPlatform() {
        return platform;
    }

    public static class Builder extends OptionsBase.Builder {

        /**
         * Without withVerboseLevel, the AndroidLogger stays silent.
         */
        private VerboseLevel verboseLevel = VerboseLevel.VERBOSE_LEVEL_SILENT;
        private Freeze freeze = null;
        private ImpressionHandler impressionHandler;
        private String platform;
        private String version;
        private DynamicPropertyRule dynamicPropertyRule;
        private IProxyConfig proxyConfig;
        private NetworkConfigurationsOptions networkConfigurationsOptions;
        private boolean disableSignatureVerification;

        public Builder withVerboseLevel(VerboseLevel verboseLevel) {
            this.verboseLevel = verboseLevel;
            return this;
        }

        public Builder withProxy(IProxyConfig proxyConfig) {
            this.proxyConfig = proxyConfig;
            return this;
        }

        public Builder withConfigurationFetchedHandler(ConfigurationFetchedHandler handler) {
            // configurationFetchedHandler and logger are inherited from OptionsBase.Builder rather
            // than declared here.
            this.configurationFetchedHandler = handler;
            return this;
        }

        /**
         * Sets the log implementation to log to
         *
         * @param logger Implementation of the Logger interface
         */
        public Builder withLogger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder withFreeze(Freeze freeze) {
            this.freeze = freeze;
            return this;
        }

        public Builder withImpressionHandler(ImpressionHandler impressionHandler) {
            this.impressionHandler = impressionHandler;
            return this;
        }

        public Builder withDynamicPropertyRule(DynamicPropertyRule dynamicPropertyRule) {
            this.dynamicPropertyRule = dynamicPropertyRule;
            return this;
        }

        public Builder withPlatform(String platform){
            this.platform = platform;
            return this;
        }

        public Builder withNetworkConfigurationsOptions(NetworkConfigurationsOptions value) {
            this.networkConfigurationsOptions = value;
            return this;
        }

        public Builder withVersion(String version){
            this.version = version;
            return this;
        }

        /**
         * Defaults to false when never called.
         */
        public Builder withDisableSignatureVerification(boolean value) {
            disableSignatureVerification = value;
            return this;
        }

        /**
         * Every call builds a new object and so sets the global logger again.
         */
        public RoxOptions build() {
            return new RoxOptions(verboseLevel, configurationFetchedHandler, logger, freeze, impressionHandler, platform, version, networkConfigurationsOptions, dynamicPropertyRule, proxyConfig, disableSignatureVerification);
        }
    }

}
