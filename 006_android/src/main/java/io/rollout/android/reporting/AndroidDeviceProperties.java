/*
 * Gathers app, device, locale and display facts from Android APIs into a string map keyed by
 * PropertyType names. The constructor fills the map once, and both query-string methods refill the
 * same map before reading it, so values such as locale or screen size reflect the moment of that
 * call. getAllProperties returns whatever was last stored without refreshing. The same map object
 * is handed out each time, so earlier callers see later refills.
 */
package io.rollout.android.reporting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings.Secure;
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
    private String rolloutKey;
    private boolean rolloutDisabled;
    private Settings settings;
    private Map<String, String> properties;
    private String distinctId;

    @Override
    public Map<String, String> getAllProperties() {
        // Returns the live map without refreshing it; Rox reads it right after construction.
        return this.properties;
    }

    @Override
    public Map<String, String> getQueryStringParts() {
        initProperties();
        return getAllProperties();
    }

    @Override
    public Map<String, String> getQueryStringPartsForCacheURL() {
        initProperties();
        // The cache URL gets only the distinct id, as a single entry keyed by DISTINCT_ID's name
        // and holding the device's ANDROID_ID.
        HashMap<String, String> result = new HashMap<>();
        result.put(PropertyType.DISTINCT_ID.toString(), properties.get(PropertyType.DISTINCT_ID.toString()));
        return result;
    }

    public AndroidDeviceProperties(String rolloutKey, boolean rolloutDisabled, Context context, AndroidSettings settings) {
        this.context = context;
        this.rolloutKey = rolloutKey;
        this.rolloutDisabled = rolloutDisabled;
        this.settings = settings;
        // The map must exist before initProperties runs, because initProperties writes into it.
        this.properties = new HashMap<>();
        initProperties();
    }

    private void putProperty(PropertyType key, String value) {
        this.properties.put(key.toString(), value);
    }

    private void initProperties() {
        putProperty(PropertyType.PLATFORM, "Android");

        putProperty(PropertyType.PACKAGE_NAME, context.getPackageName());
        // VERSION and APP_VERSION both hold the version code as a decimal string. APP_RELEASE
        // holds the version name, or an empty string if there is none.
        putProperty(PropertyType.VERSION, Integer.toString(this.getVersionCode()));
        putProperty(PropertyType.APP_RELEASE, this.getVersionName());
        putProperty(PropertyType.APP_VERSION, Integer.toString(this.getVersionCode()));
        putProperty(PropertyType.APP_KEY, rolloutKey);
        // This boolean is stored as "true" or "false", while DEBUGGER_ATTACHED below uses "1" or
        // "0".
        putProperty(PropertyType.rolloutDisabledInitialState, Boolean.toString(rolloutDisabled));
        putProperty(PropertyType.DEBUGGER_ATTACHED, isDebuggerAttached() ? "1" : "0");
        putProperty(PropertyType.APP_ENVIRONMENT, currentAppEnvironment().toString());
        putProperty(PropertyType.IS_EMULATOR, Boolean.toString(isEmulator()));
        putProperty(PropertyType.MANUFACTURER, Build.MANUFACTURER);
        putProperty(PropertyType.MODEL, Build.MODEL);
        putProperty(PropertyType.DEVICE_NAME, Build.PRODUCT);
        putProperty(PropertyType.LANG, Locale.getDefault().getLanguage());
        putProperty(PropertyType.COUNTRY, Locale.getDefault().getCountry());

        // The distinct id is also kept in a field for getDistinctId and is refreshed on each
        // initProperties call.
        distinctId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        putProperty(PropertyType.DISTINCT_ID, distinctId);

        // Pixel sizes of the default display are stored as strings, and Rox parses them back to
        // int.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        putProperty(PropertyType.SCREEN_HEIGHT, Integer.toString(metrics.heightPixels));
        putProperty(PropertyType.SCREEN_WIDTH, Integer.toString(metrics.widthPixels));

        putProperty(PropertyType.OS_VER, Build.VERSION.RELEASE);
        // The library version is a literal here, and getLibVersion reads it back from the map.
        putProperty(PropertyType.LIB, "2.0.1");
        // The build and API strings come from the library's own string resources.
        putProperty(PropertyType.BUILD, context.getResources().getString(R.string.rollout_build));
        putProperty(PropertyType.API, context.getResources().getString(R.string.rollout_api_version));
    }

    /**
     * A match on any one of these checks counts as an emulator; for example, any build whose
     * fingerprint starts with "generic" returns true.
     */
    public boolean isEmulator() {
        return  Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    public boolean isDebuggerAttached() {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    /**
     * Returns true when the package manager names an installer for this package; a null or empty
     * installer name gives false.
     */
    public boolean isStoreVersion() {
        final String installingPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return !TextUtils.isEmpty(installingPackageName);
    }

    public AppEnvironment currentAppEnvironment() {
        if (isStoreVersion()) {
            return AppEnvironment.STORE;
        }
        else
        {
            return AppEnvironment.OTHER;
        }
    }

    /**
     * If the app's own package is not found, the exception is rethrown unchecked, so it propagates
     * out of initProperties and the constructor.
     */
    public int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Rox: could not get version code", e);
        }
    }

    /**
     * A null versionName becomes an empty string, so APP_RELEASE never holds null.
     */
    public String getVersionName() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = pInfo.versionName;
            if (versionName != null) {
                return versionName;
            } else {
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Rox: could not get version name", e);
        }
    }

    public String getLibVersion() {
        return this.properties.get(PropertyType.LIB.toString());
    }

    public String getRolloutKey() {
        return rolloutKey;
    }

    public Environment getRolloutEnvironment() {
        return this.settings.getRolloutEnvironment();
    }

    public String getDistinctId() {
        return distinctId;
    }
}
