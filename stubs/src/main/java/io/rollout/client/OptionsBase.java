// Stand-in for the core library's OptionsBase (the real core can't be had): the options every SDK
// hands the core.
package io.rollout.client;

import io.rollout.logging.Logger;
import io.rollout.properties.DynamicPropertyRule;

public class OptionsBase {
    private final ConfigurationFetchedHandler configurationFetchedHandler;
    private final ImpressionHandler impressionHandler;
    private final FlagImpressionNotifier flagImpressionNotifier;
    private final NetworkConfigurationsOptions networkConfigurationsOptions;
    private final DynamicPropertyRule dynamicPropertyRule;
    private final boolean disableSignatureVerification;
    private IProxyConfig proxyConfig;

    public OptionsBase(ConfigurationFetchedHandler configurationFetchedHandler, FlagImpressionNotifier flagImpressionNotifier) {
        this(configurationFetchedHandler, null, flagImpressionNotifier, null, null, false);
    }

    public OptionsBase(ConfigurationFetchedHandler configurationFetchedHandler, ImpressionHandler impressionHandler,
                       FlagImpressionNotifier flagImpressionNotifier, NetworkConfigurationsOptions networkConfigurationsOptions,
                       DynamicPropertyRule dynamicPropertyRule, boolean disableSignatureVerification) {
        this.configurationFetchedHandler = configurationFetchedHandler;
        this.impressionHandler = impressionHandler;
        this.flagImpressionNotifier = flagImpressionNotifier;
        this.networkConfigurationsOptions = networkConfigurationsOptions;
        this.dynamicPropertyRule = dynamicPropertyRule;
        this.disableSignatureVerification = disableSignatureVerification;
    }

    public void setProxyConfig(IProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public IProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    ConfigurationFetchedHandler getConfigurationFetchedHandler() {
        return configurationFetchedHandler;
    }

    ImpressionHandler getImpressionHandler() {
        return impressionHandler;
    }

    FlagImpressionNotifier getFlagImpressionNotifier() {
        return flagImpressionNotifier;
    }

    DynamicPropertyRule getDynamicPropertyRule() {
        return dynamicPropertyRule;
    }

    public static class Builder {
        protected ConfigurationFetchedHandler configurationFetchedHandler;
        protected Logger logger;
    }
}
