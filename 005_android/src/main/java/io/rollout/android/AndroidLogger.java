/*
 * Sends SDK log messages to Android's Log under the tag io.rollout. Debug and warning output only
 * appears at the debug verbose level, and errors are always written.
 */
package io.rollout.android;

import android.util.Log;

import io.rollout.android.client.RoxOptions;
import io.rollout.logging.Logger;

public class AndroidLogger implements Logger {
    public AndroidLogger() {
    }

    /**
     * Reads the static RoxOptions.verboseLevel on every call, so a change to that field affects
     * the next message without building a new logger.
     */
    public boolean isDebugLevel(){
        if(RoxOptions.verboseLevel == RoxOptions.VerboseLevel.VERBOSE_LEVEL_DEBUG){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void debug(String format, Object... v) {
        // Formatting happens inside the check, so a suppressed message never pays for
        // String.format.
        if (isDebugLevel()) {
            Log.d("io.rollout", String.format(format, v));
        }
    }

    public void debug(String msg,Throwable t) {
        if (isDebugLevel()) {
            Log.d("io.rollout", msg, t);
        }
    }

    public void warn(String format, Object... v) {
        if (isDebugLevel()) {
            Log.w("io.rollout", String.format(format, v));
        }
    }

    public void warn(String format,Throwable t) {
        if (isDebugLevel()) {
            Log.w("io.rollout", format, t);
        }
    }

    public void error(String format, Object... v) {
        // Errors skip the level check and are written even when the verbose level is silent.
        Log.e("io.rollout", String.format(format, v));
    }

    @Override
    public final void error(String format, Throwable t) {
        Log.e("io.rollout", format, t);
    }
}
