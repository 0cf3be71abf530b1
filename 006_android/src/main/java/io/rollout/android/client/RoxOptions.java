/*
 * Holds Android SDK options built through the nested Builder, and passes the fetched-configuration
 * handler and a flag-impression adapter to OptionsBase. Construction has process-wide side
 * effects: it sets the static verbose level and installs a logger in Logging. As a result, the
 * most recently built options decide both settings for every instance.
 */
package io.rollout.android.client;

import io.rollout.android.AndroidLogger;
import io.rollout.client.ConfigurationFetchedHandler;
import io.rollout.client.FlagImpressionNotifier;
import io.rollout.flags.Freeze;
import io.rollout.client.OptionsBase;
import io.rollout.flags.FlagImpression;
import io.rollout.logging.Logger;
import io.rollout.logging.Logging;

public class RoxOptions extends OptionsBase {

    public enum VerboseLevel {
        VERBOSE_LEVEL_SILENT,
        VERBOSE_LEVEL_DEBUG,
    }

    /**
     * Static, so every RoxOptions instance reads and writes the same level; getVerboseLevel
     * returns whatever the last setVerboseLevel stored.
     */
    public static VerboseLevel verboseLevel;
    private Freeze freeze;

    protected RoxOptions(
            final VerboseLevel verboseLevel,
            ConfigurationFetchedHandler configurationFetchedHandler,
            final Logger logger,
            Freeze freeze,
            final FlagImpressionHandler flagImpressionHandler) {
        super(
                configurationFetchedHandler,
                new FlagImpressionNotifier() {
                    @Override
                    public void onFlagImpression(FlagImpression flagImpression) {
                        if (flagImpressionHandler == null) {
                            return;
                        }
                        FlagImpressionResults impressionResults = new FlagImpressionResults(
                                flagImpression.getValue(),
                                flagImpression.getExperiment());
                        flagImpressionHandler.onFlagImpression(impressionResults);
                    }
                });
        this.freeze = freeze;
        this.setVerboseLevel(verboseLevel);
        // A null logger installs the Android default logger, replacing any logger set earlier.
        if(logger != null) {
            Logging.setLogger(logger);
        } else {
            Logging.setLogger(new AndroidLogger());
        }
    }

    public Freeze getFreeze() {
        return freeze;
    }

    public VerboseLevel getVerboseLevel() {
        return verboseLevel;
    }

    public void setVerboseLevel(VerboseLevel verboseLevel) {
        // Any value other than DEBUG becomes SILENT, including null when the builder never set a
        // level.
        if (verboseLevel == VerboseLevel.VERBOSE_LEVEL_DEBUG) {
            RoxOptions.verboseLevel = VerboseLevel.VERBOSE_LEVEL_DEBUG;
        } else {
            RoxOptions.verboseLevel = VerboseLevel.VERBOSE_LEVEL_SILENT;
        }
    }

    public static class Builder extends OptionsBase.Builder {
        private VerboseLevel verboseLevel;
        /**
         * Stays null unless withFreeze is called, and Rox then applies no freeze at startup.
         */
        private Freeze freeze = null;
        private FlagImpressionHandler flagImpressionHandler;

        public Builder withVerboseLevel(VerboseLevel verboseLevel) {
            this.verboseLevel = verboseLevel;
            return this;
        }

        public Builder withConfigurationFetchedHandler(ConfigurationFetchedHandler configurationFetchedHandler) {
            // configurationFetchedHandler and logger are fields inherited from
            // OptionsBase.Builder, which build passes to the constructor.
            this.configurationFetchedHandler = configurationFetchedHandler;
            return this;
        }

        public Builder withLogger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder withFreeze(Freeze freeze) {
            this.freeze = freeze;
            return this;
        }

        public Builder withFlagImpressionHandler(FlagImpressionHandler flagImpressionHandler) {
            this.flagImpressionHandler = flagImpressionHandler;
            return this;
        }

        public RoxOptions build() {
            return new RoxOptions(verboseLevel, configurationFetchedHandler, logger, freeze, flagImpressionHandler);
        }
    }
}
