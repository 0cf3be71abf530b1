/*
 * Gathers app and device facts into one string map used for request query strings. The map is
 * filled in the constructor and filled again each time a query-string method is called, so values
 * such as screen size and language follow the device at request time. The plain getters read
 * whatever the last fill stored. Keys are the toString names of the shared PropertyType constants
 * plus the AndroidProperty constants declared here.
 */
package io.rollout.android.reporting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import io.rollout.android.R;
import io.rollout.android.client.RoxOptions;
import io.rollout.reporting.DeviceProperties;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AndroidDeviceProperties implements DeviceProperties {

    private RoxOptions options;
    private Context context;
    private Map<String, String> properties;
    private String rolloutKey;
    /**
     * Used when the options give no platform, and always returned by getOriginalPlatform.
     */
    private final String defaultPlatform = "Android";


    /**
     * Custom property keys
     */
    public enum AndroidProperty {
        /**
         * Each constant's toString is the map key it is stored under, e.g. SCREEN_HEIGHT is stored
         * as "screen_height".
         */
        MANUFACTURER("manufacturer"),
        OS_VER("os_version"),
        MODEL("model"),
        DEVICE_NAME("device_name"),
        SCREEN_HEIGHT("screen_height"),
        SCREEN_WIDTH("screen_width"),
        LANG("language"),
        COUNTRY("country");

        private final String value;

        AndroidProperty(final String text) {
            this.value = text;
        }

        @Override
        public String toString() {
            return value;
        }}

    /**
     * Returns the live map without refreshing it, so values reflect the last populateProperties
     * call.
     */
    public Map<String, String> getAllProperties() {
        return properties;
    }

    public Map<String, String> getQueryStringParts() {
        populateProperties();

        return getAllProperties();
    }

    /**
     * Refreshes the whole map but returns only the distinct id, in a new map.
     */
    public Map<String, String> getQueryStringPartsForCacheURL() {
        populateProperties();

        Map<String, String> out = new HashMap<>();
        out.put(PropertyType.DISTINCT_ID.toString(), getDistinctId());
        return out;
    }

    /**
     * context, rolloutKey and options must be assigned before populateProperties runs, since it
     * reads all three; filling here makes the getters work before any query-string call.
     */
    public AndroidDeviceProperties(String rolloutKey, Context context, RoxOptions options) {
        this.context = context;
        this.rolloutKey = rolloutKey;
        this.options = options;
        this.properties = new HashMap<>();
        populateProperties();
    }

    private void putProperty(String key, String value) {
        properties.put(key, value);
    }

    private String getProperty(PropertyType type) {
        return properties.get(type.toString());
    }

    private void populateProperties() {
        // A null platform in the options falls back to "Android".
        String plat = (options.getPlatform() != null) ? options.getPlatform() : defaultPlatform;
        putProperty(PropertyType.PLATFORM.toString(), plat);
        putProperty(PropertyType.APP_RELEASE.toString(), getAppVersion());
        putProperty(PropertyType.APP_KEY.toString(), rolloutKey);
        putProperty(PropertyType.LANG.toString(), Locale.getDefault().getLanguage());

        // distinctId
        String distinctId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The per-device ANDROID_ID from secure settings serves as the distinct id.
        putProperty(PropertyType.DISTINCT_ID.toString(), distinctId);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Pixel size of the default display as the window manager reports it, stored as decimal
        // strings.
        wm.getDefaultDisplay().getMetrics(metrics);
        putProperty(AndroidProperty.SCREEN_HEIGHT.toString(), String.valueOf(metrics.heightPixels));
        putProperty(AndroidProperty.SCREEN_WIDTH.toString(), String.valueOf(metrics.widthPixels));
        putProperty(AndroidProperty.MANUFACTURER.toString(), android.os.Build.MANUFACTURER);
        putProperty(AndroidProperty.MODEL.toString(), android.os.Build.MODEL);
        putProperty(AndroidProperty.DEVICE_NAME.toString(), android.os.Build.PRODUCT);
        putProperty(AndroidProperty.COUNTRY.toString(), Locale.getDefault().getCountry());

        putProperty(AndroidProperty.OS_VER.toString(), android.os.Build.VERSION.RELEASE);
        // Library version is a fixed literal, while the API version comes from a string resource.
        putProperty(PropertyType.LIB.toString(), "4.4.0");
        putProperty(PropertyType.API.toString(), context.getResources().getString(R.string.rollout_api_version));
    }

    /**
     * Returns "" when the package has no versionName; if the context's own package is not found, a
     * RuntimeException aborts the whole fill, including in the constructor.
     */
    private String getAppVersion() {
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            return pInfo.versionName != null ? pInfo.versionName : "";
        } catch (final PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Rox: could not get version name", e);
        }
    }

    public String getDistinctId() {
        return getProperty(PropertyType.DISTINCT_ID);
    }

    public String getLibVersion() {
        return getProperty(PropertyType.LIB);
    }

    /**
     * Reads the map directly, giving the same result as getProperty(PropertyType.API).
     */
    public String getApiVersion() {
        return properties.get(PropertyType.API.toString());
    }

    public String getRolloutKey() {
        return rolloutKey;
    }

    /**
     * Ignores any platform set in the options and always returns "Android".
     */
    public String getOriginalPlatform() {
        return defaultPlatform;
    }


}
