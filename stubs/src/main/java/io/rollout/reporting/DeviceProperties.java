// Stand-in for the core library's DeviceProperties (the real core can't be had): what a device
// tells the server.
package io.rollout.reporting;

import io.rollout.client.Environment;

import java.util.Map;

public interface DeviceProperties {
    enum PropertyType {
        PLATFORM, PACKAGE_NAME, VERSION, APP_RELEASE, APP_VERSION, APP_KEY, rolloutDisabledInitialState,
        DEBUGGER_ATTACHED, APP_ENVIRONMENT, IS_EMULATOR, MANUFACTURER, MODEL, DEVICE_NAME, LANG, COUNTRY,
        DISTINCT_ID, SCREEN_HEIGHT, SCREEN_WIDTH, OS, OS_VER, LIB, BUILD, API
    }

    enum AppEnvironment { STORE, OTHER }

    Map<String, String> getAllProperties();

    /** Sent with each configuration request. */
    Map<String, String> getQueryStringParts();

    Map<String, String> getQueryStringPartsForCacheURL();

    default AppEnvironment currentAppEnvironment() {
        return AppEnvironment.OTHER;
    }

    default Environment getRolloutEnvironment() {
        return Environment.PRODUCTION;
    }
}
