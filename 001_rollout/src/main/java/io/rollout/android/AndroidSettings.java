package io.rollout.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.rollout.client.Environment;
import io.rollout.client.Settings;

/**
 * Reads the key and environment from the application manifest meta-data; both stay null when there
 * is no meta-data or the package lookup fails, and the environment also when its name is unknown.
 */
public class AndroidSettings implements Settings {
    private String apiKey;
    private Environment environment;
    private Context context;

    public AndroidSettings(Context context) {
        this.context = context;

        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return;
            }

            apiKey = metaData.getString("rox.apiKey");
            String environmentString = metaData.getString("rox.environment");
            // A missing environment means PRODUCTION; an unknown name makes Environment.valueOf
            // throw IllegalArgumentException, which the catch below handles.
            environment = environmentString == null ?
                    Environment.PRODUCTION :
                    Environment.valueOf(environmentString);

            // override "LOCAL" with "ANDROID_LOCAL"
            if (environment == Environment.LOCAL) {
                environment = Environment.ANDROID_LOCAL;
            }
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) { }
    }

    @Override
    public Environment getRolloutEnvironment() {
        return environment;
    }

    public String getRoxKey() { return apiKey; }

    @Override
    public String getWritableCachePath() {
        // Cache files live under the app's private files directory.
        return context.getFilesDir().getAbsolutePath();
    }

    @Override
    public boolean shouldPerformPeriodicFetch() {
        return false;
    }

    @Override
    public boolean isCachingDisabled() {
        return false;
    }
}
