/*
 * Supplies the Settings values for the Android client: the API key, a cache directory and fixed
 * on/off switches. The constructor resolves the key once, preferring the argument over the
 * "rox.apiKey" manifest meta-data entry. It keeps the context so getWritableCachePath can later
 * build a directory under the app's files dir. The environment is only stored and returned through
 * its getter and setter.
 */
package io.rollout.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import io.rollout.client.Environment;
import io.rollout.client.IProxyConfig;
import io.rollout.client.Settings;

public class AndroidSettings implements Settings {

    private String roxKey;
    private Context appContext;
    private Environment rolloutEnvironment;

    /**
     * roxKey stays null when neither the argument nor the manifest gives a value, and Rox.setup
     * treats that as "do not start".
     */
    public AndroidSettings(Context context, String rolloutKey, IProxyConfig proxyConfig) {
        appContext = context;
        //Try finding apiKey in AndroidManifest
        String roxApiKeyInManifest = null;
        // A missing package leaves the manifest key null, so a key passed as the argument still
        // works.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                roxApiKeyInManifest = ai.metaData.getString("rox.apiKey");
            }
        } catch (PackageManager.NameNotFoundException e) {
            //package info not found, so no key from the AndroidManifest
        }
        //Try using rolloutkey passed in .setup
        if (rolloutKey != null) {
            // The argument wins even when the manifest also has a key.
            roxKey = rolloutKey;
        } else if (roxApiKeyInManifest != null) {
            //Try getting rolloutkey in AndroidManifest
            roxKey = roxApiKeyInManifest;
        }
    }

    public Environment getRolloutEnvironment() {
        return rolloutEnvironment;
    }

    public void setRolloutEnvironment(Environment rolloutEnvironment) {
        this.rolloutEnvironment = rolloutEnvironment;
    }

    @Override
    public String getRoxKey() {
        return roxKey;
    }

    @Override
    public String getWritableCachePath() {
        String path = appContext.getFilesDir().getAbsolutePath();
        String packageName = this.getClass().getPackage().getName();
        // When this class is loaded under another package name, a subfolder with that name is
        // added: files dir F and package a.b give F/a.b.
        if (!packageName.equals("io.rollout.android")) {
            return path + "/" + packageName;
        }
        return path;
    }

    @Override
    public boolean shouldNotPerformPeriodicFetch() {
        // Periodic fetch is always off; Rox.setup instead calls client.setup on each foreground
        // event.
        return true;
    }

    @Override
    public boolean shouldNotSendState() {
        return false;
    }

    @Override
    public boolean shouldNotSendAnalytics() {
        return false;
    }

    @Override
    public boolean isCachingDisabled() {
        return false;
    }

    @Override
    public boolean isStateSenderCachingDisabled() {
        return false;
    }
}
