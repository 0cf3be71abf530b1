/*
 * Reads an optional Base64 string from the host app's generated BuildConfig class by reflection
 * and keeps the decoded bytes. The constructor does the lookup once, and getEmbeddedConfiguration
 * returns the stored result, which is null when the class or field is missing or the field is not
 * a String.
 */
package io.rollout.android;

import android.content.Context;

import io.rollout.logging.Logging;
import io.rollout.utils.Base64;

import java.lang.reflect.Field;

public class ApplicationBuildConfig {
    private byte[] embeddedConfiguration;
    private Context context;

    public ApplicationBuildConfig(Context context) {
        this.context = context;
        embeddedConfiguration = readBuildConfigField("ROX_EMBEDDED_CONFIGURATION");
    }

    private byte[] readBuildConfigField(String fieldName) {
        Object value = null;
        try {
            final String packageName = context.getPackageName();
            Class<?> clazz = Class.forName(packageName + ".BuildConfig");
            Field field = clazz.getField(fieldName);
            value = field.get(null);
        } catch (Exception e) {
            Logging.getLogger().debug("No embedded configuration found");
        }

        // A missing class or field lands in the catch with value still null, so both that case and
        // a non-String field return null here instead of throwing.
        if (value == null || !(value instanceof String)) {
            return null;
        }

        return Base64.decode((String) value, 0);
    }

    public byte[] getEmbeddedConfiguration() {
        return embeddedConfiguration;
    }
}
