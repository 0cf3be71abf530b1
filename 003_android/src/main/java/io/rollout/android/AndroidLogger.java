/*
 * Logs through android.util.Log under one tag, with messages built by String.format. The verbose
 * level is fixed at construction, and each debug and warn method checks isDebugLevel before doing
 * anything. The error methods skip that check.
 */
package io.rollout.android;

import android.util.Log;

import io.rollout.android.client.RoxOptions;
import io.rollout.logging.Logger;

/**
 * Android logger for the level its options were built with: debug and warn output only at
 * VERBOSE_LEVEL_DEBUG, errors always, all under the "io.rollout" tag.
 */
public class AndroidLogger implements Logger {
    private final RoxOptions.VerboseLevel verboseLevel;

    public AndroidLogger(RoxOptions.VerboseLevel verboseLevel) {
        this.verboseLevel = verboseLevel;
    }

    @Override
    public boolean isDebugLevel() {
        return verboseLevel == RoxOptions.VerboseLevel.VERBOSE_LEVEL_DEBUG;
    }

    @Override
    public void debug(String format, Object... args) {
        // Checked before formatting, so at other levels the arguments are never formatted.
        if (isDebugLevel()) {
            Log.d("io.rollout", String.format(format, args));
        }
    }

    @Override
    public void debug(String message, Throwable t) {
        if (isDebugLevel()) {
            Log.d("io.rollout", message, t);
        }
    }

    @Override
    public void warn(String format, Object... args) {
        if (isDebugLevel()) {
            Log.w("io.rollout", String.format(format, args));
        }
    }

    @Override
    public void warn(String message, Throwable t) {
        if (isDebugLevel()) {
            Log.w("io.rollout", message, t);
        }
    }

    @Override
    public void error(String format, Object... args) {
        // The message is a format string: a literal percent sign must be written %% or
        // String.format throws instead of logging.
        Log.e("io.rollout", String.format(format, args));
    }

    @Override
    public void error(String message, Throwable t) {
        Log.e("io.rollout", message, t);
    }
}
