/*
 * Collects device, app and locale facts into a string map keyed by PropertyType names, for use as
 * query-string parts. The constructor fills the map once. getQueryStringParts refills it on every
 * call, so changing values such as debugger state, locale or screen size are current, and returns
 * the same map instance that getAllProperties exposes. getQueryStringPartsForCacheURL also refills
 * it but returns a new map that holds only the distinct ID. Package, display, settings and
 * resource lookups all go through the Context given at construction.
 */
package io.rollout.android.reporting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import io.rollout.android.R;
import io.rollout.android.AndroidSettings;
import io.rollout.client.Environment;
import io.rollout.reporting.DeviceProperties;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stores and accesses details about the device type, application, and environment.
 */
public class AndroidDeviceProperties implements DeviceProperties {
	
	// Returns the map holding all device properties
	@Override
	public Map<String, String> getAllProperties() {
		// Returns the live map itself, so callers see later refills, and any changes they make
		// land in this object's state.
		return allProperties;
	}
	public Map<String, String> getQueryStringParts() {
		populateAllProperties();
		return getAllProperties();
	}

	public Map<String, String> getQueryStringPartsForCacheURL() {
		populateAllProperties();
		Map<String, String> allProps = new HashMap<String, String>();
		allProps.put(PropertyType.DISTINCT_ID.toString(), get(PropertyType.DISTINCT_ID));
		return allProps;
	}

	/**
	 * Keyed by PropertyType.toString(); each put overwrites its key, so repeated populate calls
	 * replace values rather than add entries.
	 */
	private Map<String, String> allProperties;
	
	private Context context;
	private String rolloutKey;
	private boolean rolloutDisabled;
	private String buid;
	private io.rollout.client.Settings sdkSettings;
	/**
	 * ANDROID_ID cached by the latest populate call; getDistinctId returns this field rather than
	 * reading the map.
	 */
	private String distinctId;
	
	public AndroidDeviceProperties(String rolloutKey, boolean rolloutDisabled, Context context, AndroidSettings sdkSettings) {
		this.context = context;
		this.rolloutKey = rolloutKey;
		this.rolloutDisabled = rolloutDisabled;
		this.sdkSettings = sdkSettings;
		// The map must exist before populateAllProperties runs, because that method writes into
		// it.
		allProperties = new HashMap<String, String>();
		
		// Populates the bank of properties
		populateAllProperties();
	}

	// Helper function for putting variables in the properties map
	private void put(PropertyType property, String value) {
		allProperties.put(property.toString(), value);
	}
	
	// Helper function for retrieving a property
	private String get(PropertyType property) {
		return allProperties.get(property.toString());
	}

	/**
	 * Recomputes every value on each call. The version code is read twice, for VERSION and
	 * APP_VERSION, so both entries carry the same number.
	 */
	private void populateAllProperties() {

		put(PropertyType.PLATFORM, "Android");

		put(PropertyType.PACKAGE_NAME, context.getPackageName());
		put(PropertyType.VERSION, Integer.toString(getVersionCode()));

		put(PropertyType.APP_RELEASE, getVersionName());
		put(PropertyType.APP_VERSION, Integer.toString(getVersionCode()));
		put(PropertyType.APP_KEY, rolloutKey);

		put(PropertyType.rolloutDisabledInitialState, Boolean.toString(rolloutDisabled));

		// Stores 1 when a debugger is connected or the app is waiting for one, else 0.
		put(PropertyType.DEBUGGER_ATTACHED, isDebuggerAttached() ? "1" : "0");

		put(PropertyType.APP_ENVIRONMENT, currentAppEnvironment().toString());
		put(PropertyType.IS_EMULATOR, Boolean.toString(isEmulator()));
		put(PropertyType.MANUFACTURER, Build.MANUFACTURER);
		put(PropertyType.MODEL, Build.MODEL);
		put(PropertyType.DEVICE_NAME, Build.PRODUCT);

		put(PropertyType.LANG, Locale.getDefault().getLanguage());
		put(PropertyType.COUNTRY, Locale.getDefault().getCountry());

		// The secure ANDROID_ID setting serves as the distinct ID and is stored both in the field
		// and in the map.
		distinctId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		put(PropertyType.DISTINCT_ID, distinctId);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Fills displaymetrics for the default display in pixels; a 1080x1920 portrait screen
		// stores a height of 1920 and a width of 1080.
		wm.getDefaultDisplay().getMetrics(displaymetrics);

		put(PropertyType.SCREEN_HEIGHT, Integer.toString(displaymetrics.heightPixels));
		put(PropertyType.SCREEN_WIDTH, Integer.toString(displaymetrics.widthPixels));

		// Finds by reflection the VERSION_CODES constant name that matches the running SDK level;
		// for example, SDK_INT 23 matches the field M. The loop stops at the first match in
		// getFields order, and if no field matches, the OS entry is stored as null.
		Field[] fields = Build.VERSION_CODES.class.getFields();
		String OSName = null;
		for (int i = 0; i < fields.length && OSName == null; i++) {
			try {
				boolean constant = java.lang.reflect.Modifier.isStatic(fields[i].getModifiers());
				// Because && short-circuits, getInt(null) is reached only for static fields, which
				// is the only kind that can be read without an instance.
				OSName = constant && fields[i].getInt(null) == Build.VERSION.SDK_INT ? fields[i].getName() : null;
			} catch (IllegalAccessException e) {
				// the public constants of VERSION_CODES can always be read
			}
		}

		put(PropertyType.OS, OSName);
		put(PropertyType.OS_VER, Build.VERSION.RELEASE);
		put(PropertyType.LIB, "1.1.3");
		put(PropertyType.BUILD, context.getResources().getString(R.string.rollout_build));
		put(PropertyType.API, context.getResources().getString(R.string.rollout_api_version));
		
	}


	/**
	 * Heuristic check whether the app runs on an emulator, based on build properties.
	 */
    public boolean isEmulator() {
  		// A single matching check is enough to report an emulator; for example, a FINGERPRINT that
  		// starts with generic alone returns true.
  		return Build.FINGERPRINT.startsWith("generic")
  				|| Build.FINGERPRINT.startsWith("unknown")
  				|| Build.MODEL.contains("google_sdk")
  				|| Build.MODEL.contains("Emulator")
  				|| Build.MODEL.contains("Android SDK built for x86")
  				|| Build.MANUFACTURER.contains("Genymotion")
  				|| (Build.BRAND.startsWith("generic") && Build.DEVICE
  						.startsWith("generic")) || "google_sdk".equals(Build.PRODUCT);
  	}

	/**
	 * check if the debugger is attached to this app
	 */
	public boolean isDebuggerAttached() {
		return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
	}


	/**
	 * Any recorded installer package counts, whichever store or tool it names.
	 */
	public boolean isStoreVersion() {
		//installerPackageName is null or empty if not installed from a store
		String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		return !TextUtils.isEmpty(installerPackageName);
	}


	/**
	 * Returns STORE when an installer package is recorded; an app with no recorded installer
	 * yields OTHER.
	 */
	public AppEnvironment currentAppEnvironment() {
		AppEnvironment appInitialState = AppEnvironment.STORE;

		if (isStoreVersion()) {

		} else {
			appInitialState = AppEnvironment.OTHER;
		}

		return appInitialState;
	}

	/**
	 * Gets the package version code, from the package info
	 */
	public int getVersionCode() {
		// Failing to find the app's own package is rethrown unchecked, and because
		// populateAllProperties calls this method, the constructor and every refill would fail
		// too.
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Rox: could not get version code", e);
		}
	}
	
	/**
	 * Gets the package version name (not the code!), from the package info
	 * 
	 * @return the version name, or an empty string if none is set
	 */
	public String getVersionName() {
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionName != null ? pInfo.versionName : "";
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Rox: could not get version name", e);
		}
	}
	
	/**
	 * Reads the LIB entry that populateAllProperties wrote into the map.
	 */
	public String getLibVersion() {
		return allProperties.get(PropertyType.LIB.toString());
	}

	public String getRolloutKey() {
		return rolloutKey;
	}

	/**
	 * Delegates to the settings passed at construction; this value is not part of the property
	 * map.
	 */
	public Environment getRolloutEnvironment() {
		return sdkSettings.getRolloutEnvironment();
	}

	public String getDistinctId() {
		return distinctId;
	}

}
