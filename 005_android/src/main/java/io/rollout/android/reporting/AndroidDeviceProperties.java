/*
 * Collects device, app and locale facts into a map keyed by each PropertyType's string form, for
 * reporting and query strings. The constructor fills the map once. The query-string methods refill
 * the same map before reading it, so values such as debugger state, locale and screen size reflect
 * the moment of the call. getAllProperties returns that live map without refreshing it.
 */
package io.rollout.android.reporting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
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

    /**
     * Refreshed from the secure ANDROID_ID setting on every populate, and returned as-is by
     * getDistinctId.
     */
    private String distinctId;
    private Context context;
    private String rolloutKey;
    private boolean rolloutDisabled;
    private Settings sdkSettings;

    @Override
    public Map<String, String> getAllProperties() {
        // Returns the field itself, so callers see later refreshes and share the same map object.
        return allProperties;
    }

    public Map<String, String> getQueryStringParts() {
        populateProperties();
        return getAllProperties();
    }

    /**
     * Refreshes everything, then copies only the distinct id into a new map, so the cache URL
     * parts depend on the device id alone.
     */
    public Map<String, String> getQueryStringPartsForCacheURL() {
        populateProperties();
        Map<String, String> queryStringParts = new HashMap();
        queryStringParts.put(DeviceProperties.PropertyType.DISTINCT_ID.toString(), allProperties.get(DeviceProperties.PropertyType.DISTINCT_ID.toString()));
        return queryStringParts;
    }

    private Map<String, String> allProperties;

    public AndroidDeviceProperties(String rolloutKey, boolean rolloutDisabled, Context context, AndroidSettings settings) {
        this.context = context;
        this.rolloutKey = rolloutKey;
        this.rolloutDisabled = rolloutDisabled;
        sdkSettings = settings;
        this.allProperties = new HashMap<String, String>();
        // Populating here makes the map complete as soon as the object exists, which Rox relies on
        // when it reads properties right after construction.
        populateProperties();
    }

    private void putProperty(DeviceProperties.PropertyType propertyType, String value) {
        allProperties.put(propertyType.toString(), value);
    }

    /**
     * Each call overwrites the same keys with put, so repeated calls never add duplicates. The
     * version-code lookup can throw a RuntimeException, as getVersionCode shows.
     */
    private void populateProperties() {
        putProperty(DeviceProperties.PropertyType.PLATFORM, "Android");
        putProperty(DeviceProperties.PropertyType.PACKAGE_NAME, context.getPackageName());
        // VERSION and APP_VERSION carry the same version-code string.
        putProperty(DeviceProperties.PropertyType.VERSION, Integer.toString(getVersionCode()));
        putProperty(DeviceProperties.PropertyType.APP_RELEASE, getVersionName());
        putProperty(DeviceProperties.PropertyType.APP_VERSION, Integer.toString(getVersionCode()));
        putProperty(DeviceProperties.PropertyType.APP_KEY, rolloutKey);
        putProperty(DeviceProperties.PropertyType.rolloutDisabledInitialState, Boolean.toString(rolloutDisabled));
        // This flag is encoded as 1 or 0, while the other flags use Boolean.toString's true or
        // false.
        putProperty(DeviceProperties.PropertyType.DEBUGGER_ATTACHED, isDebuggerAttached() ? "1" : "0");
        putProperty(DeviceProperties.PropertyType.APP_ENVIRONMENT, currentAppEnvironment().toString());
        putProperty(DeviceProperties.PropertyType.IS_EMULATOR, Boolean.toString(isEmulator()));
        putProperty(DeviceProperties.PropertyType.MANUFACTURER, android.os.Build.MANUFACTURER);
        putProperty(DeviceProperties.PropertyType.MODEL, android.os.Build.MODEL);
        putProperty(DeviceProperties.PropertyType.DEVICE_NAME, android.os.Build.PRODUCT);
        putProperty(DeviceProperties.PropertyType.LANG, Locale.getDefault().getLanguage());
        putProperty(DeviceProperties.PropertyType.COUNTRY, Locale.getDefault().getCountry());
        distinctId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        putProperty(DeviceProperties.PropertyType.DISTINCT_ID, distinctId);
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        putProperty(DeviceProperties.PropertyType.SCREEN_HEIGHT, Integer.toString(metrics.heightPixels));
        putProperty(DeviceProperties.PropertyType.SCREEN_WIDTH, Integer.toString(metrics.widthPixels));
        putProperty(DeviceProperties.PropertyType.OS_VER, android.os.Build.VERSION.RELEASE);
        putProperty(DeviceProperties.PropertyType.LIB, "1.2.1");
        putProperty(DeviceProperties.PropertyType.BUILD, context.getResources().getString(R.string.rollout_build));
        putProperty(DeviceProperties.PropertyType.API, context.getResources().getString(R.string.rollout_api_version));
    }

    public boolean isEmulator() {
        // Reports an emulator when any one of these build-field patterns matches.
        return android.os.Build.FINGERPRINT.startsWith("generic")
                || android.os.Build.FINGERPRINT.startsWith("unknown")
                || android.os.Build.MODEL.contains("google_sdk")
                || android.os.Build.MODEL.contains("Emulator")
                || android.os.Build.MODEL.contains("Android SDK built for x86")
                || android.os.Build.MANUFACTURER.contains("Genymotion")
                || (android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(android.os.Build.PRODUCT);
    }

    public boolean isDebuggerAttached() {
        // Also true while the app is waiting for a debugger, not only once one is connected.
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    public boolean isStoreVersion() {
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // TextUtils.isEmpty treats both a null and an empty installer name as absent.
        return !TextUtils.isEmpty(installerPackageName);
    }

    public DeviceProperties.AppEnvironment currentAppEnvironment() {
        // Any non-empty installer package counts as STORE, and everything else is OTHER.
        if (isStoreVersion()) {
            return DeviceProperties.AppEnvironment.STORE;
        } else {
            return DeviceProperties.AppEnvironment.OTHER;
        }
    }

    public int getVersionCode() {
        try {
            // The query is for the app's own package, and NameNotFoundException is wrapped in an
            // unchecked exception rather than handled.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Rox: could not get version code", e);
        }
    }

    public String getVersionName() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A package with no versionName yields the empty string instead of null.
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Rox: could not get version name", e);
        }

        return "";
    }

    public String getLibVersion() {
        // Reads back the value that populateProperties wrote into the map rather than a separate
        // constant.
        return allProperties.get(DeviceProperties.PropertyType.LIB.toString());
    }

    public String getRolloutKey() {
        return rolloutKey;
    }

    public Environment getRolloutEnvironment() {
        return sdkSettings.getRolloutEnvironment();
    }

    public String getDistinctId() {
        return distinctId;
    }
}
