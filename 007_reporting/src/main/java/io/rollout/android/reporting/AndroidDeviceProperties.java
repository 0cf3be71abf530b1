/*
 * Gathers app, device, locale and screen facts from the Android framework into one string map,
 * which is used as query-string parameters. Each map key is the name of a property type. The
 * constructor fills the map once. Each call to getQueryStringParts or
 * getQueryStringPartsForCacheURL fills it again and overwrites the same keys, so values such as
 * the debugger flag, locale and screen size reflect the moment of that call. The version lookups
 * throw an unchecked exception if the package manager cannot find the app's own package.
 */
package io.rollout.android.reporting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import io.rollout.android.AndroidSettings;
import io.rollout.android.R;
import io.rollout.client.Environment;
import io.rollout.client.Settings;
import io.rollout.reporting.DeviceProperties;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AndroidDeviceProperties implements DeviceProperties {

    private Context context;
    private String distinctId;
    private String rolloutKey;
    private boolean rolloutDisabled;
    private Settings settings;

    /**
     * Holds every collected value under its property type's string form. getAllProperties hands
     * out this same live map, so callers see later refreshes.
     */
    private Map<String, String> properties;

    /**
     * Does not refresh; it returns whatever the last populateProperties call stored.
     */
    public Map<String, String> getAllProperties() {
        return properties;
    }

    public Map<String, String> getQueryStringParts() {
        populateProperties();
        return getAllProperties();
    }

    /**
     * Refreshes first, then builds a new single-entry map, so the cache URL carries only the
     * distinct id and none of the other values.
     */
    public Map<String, String> getQueryStringPartsForCacheURL() {
        populateProperties();
        Map<String, String> queryToProperty = new HashMap<>();
        queryToProperty.put(PropertyType.DISTINCT_ID.toString(), properties.get(PropertyType.DISTINCT_ID.toString()));
        return queryToProperty;
    }

    public AndroidDeviceProperties(String rolloutKey, boolean rolloutDisabled, Context context, AndroidSettings androidSettings) {
        this.context = context;
        this.rolloutKey = rolloutKey;
        this.rolloutDisabled = rolloutDisabled;
        settings = androidSettings;

        // The map must exist before populateProperties runs, because putProperty writes straight
        // into it.
        properties = new HashMap<>();

        populateProperties();
    }

    private void putProperty(PropertyType propertyType, String value) {
        properties.put(propertyType.toString(), value);
    }

    private void populateProperties() {

        putProperty(PropertyType.PLATFORM, "Android");
        putProperty(PropertyType.PACKAGE_NAME, context.getPackageName());
        // VERSION and APP_VERSION both hold the numeric version code, while APP_RELEASE holds the
        // version name.
        putProperty(PropertyType.VERSION, Integer.toString(getVersionCode()));
        putProperty(PropertyType.APP_RELEASE, getVersionName());
        putProperty(PropertyType.APP_VERSION, Integer.toString(getVersionCode()));
        putProperty(PropertyType.APP_KEY, rolloutKey);
        putProperty(PropertyType.rolloutDisabledInitialState, Boolean.toString(rolloutDisabled));
        // The debugger flag is written as "1" or "0", while the emulator and disabled flags use
        // "true" or "false".
        putProperty(PropertyType.DEBUGGER_ATTACHED, isDebuggerAttached() ? "1" : "0");
        putProperty(PropertyType.APP_ENVIRONMENT, currentAppEnvironment().toString());
        putProperty(PropertyType.IS_EMULATOR, Boolean.toString(isEmulator()));

        putProperty(PropertyType.MANUFACTURER, Build.MANUFACTURER);
        putProperty(PropertyType.MODEL, Build.MODEL);
        putProperty(PropertyType.DEVICE_NAME, Build.PRODUCT);

        putProperty(PropertyType.LANG, Locale.getDefault().getLanguage());
        putProperty(PropertyType.COUNTRY, Locale.getDefault().getCountry());

        // The field is reassigned on every refresh, so getDistinctId returns the value from the
        // latest read.
        distinctId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        putProperty(PropertyType.DISTINCT_ID, distinctId);

        // The sizes are in pixels from the default display and are read again on each refresh.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        putProperty(PropertyType.SCREEN_HEIGHT, Integer.toString(metrics.heightPixels));
        putProperty(PropertyType.SCREEN_WIDTH, Integer.toString(metrics.widthPixels));

        putProperty(PropertyType.OS_VER, Build.VERSION.RELEASE);
        putProperty(PropertyType.LIB, "1.2.3");
        putProperty(PropertyType.BUILD, context.getResources().getString(R.string.rollout_build));
        putProperty(PropertyType.API, context.getResources().getString(R.string.rollout_api_version));
    }

    public boolean isEmulator() {
        // Any single match marks the device as an emulator. For example, a fingerprint beginning
        // "generic" is enough on its own, but the brand and device checks only count when both
        // start with "generic".
        if (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT))
            return true;

        return false;
    }

    public boolean isDebuggerAttached() {
        if (android.os.Debug.isDebuggerConnected() || android.os.Debug.waitingForDebugger())
            return true;

        return false;
    }

    public boolean isStoreVersion() {
        // A non-empty installer package name counts as a store install. A null or empty name makes
        // currentAppEnvironment return OTHER.
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if (!TextUtils.isEmpty(installerPackageName)) {
            return true;
        }
        return false;
    }

    @Override
    public AppEnvironment currentAppEnvironment() {
        if (isStoreVersion()) {
            return AppEnvironment.STORE;
        } else {
            return AppEnvironment.OTHER;
        }
    }

    public int getVersionCode() {
        try {
            // Flag 0 requests only the basic package info. The checked lookup exception is
            // wrapped, so it propagates through populateProperties and the constructor.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException("Rox: could not get version code", ex);
        }
    }

    public String getVersionName() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A missing version name becomes an empty string, so APP_RELEASE is never null.
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException("Rox: could not get version name", ex);
        }
    }

    /**
     * Read back from the map, so it returns the value set by the last refresh.
     */
    public String getLibVersion() {
        return properties.get(PropertyType.LIB.toString());
    }

    public String getRolloutKey() {
        return rolloutKey;
    }

    @Override
    public Environment getRolloutEnvironment() {
        // Delegates to the settings object passed to the constructor.
        return settings.getRolloutEnvironment();
    }

    public String getDistinctId() {
        return distinctId;
    }
}
