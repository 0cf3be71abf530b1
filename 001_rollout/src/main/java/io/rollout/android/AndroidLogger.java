/*
 * Sends SDK log output to Android's Log under the tag "io.rollout": debug and warn messages appear
 * only while RoxOptions.verboseLevel is the debug level, and errors are always written.
 */
package io.rollout.android;

import android.util.Log;

import io.rollout.android.client.RoxOptions;
import io.rollout.logging.Logger;

public class AndroidLogger implements Logger {

	@Override
	public boolean isDebugLevel() {
		return RoxOptions.verboseLevel == RoxOptions.VerboseLevel.VERBOSE_LEVEL_DEBUG;
	}

	@Override
	public void debug(String format, Object... args) {
		if (this.isDebugLevel()) {
			// String.format runs only after the level check, so arguments are not formatted while
			// debug output is off.
			Log.d("io.rollout", String.format(format, args));
		}
	}

	@Override
	public void debug(String message, Throwable t) {
		if (this.isDebugLevel()) {
			Log.d("io.rollout", message, t);
		}
	}

	@Override
	public void warn(String format, Object... args) {
		if (this.isDebugLevel()) {
			Log.w("io.rollout", String.format(format, args));
		}
	}

	@Override
	public void warn(String message, Throwable t) {
		if (this.isDebugLevel()) {
			Log.w("io.rollout", message, t);
		}
	}

	@Override
	public void error(String format, Object... args) {
		Log.e("io.rollout", String.format(format, args));
	}

	@Override
	public final void error(String message, Throwable t) {
		Log.e("io.rollout", message, t);
	}
}
