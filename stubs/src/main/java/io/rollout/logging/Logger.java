// Stand-in for the core library's Logger (the real core can't be had).
package io.rollout.logging;

public interface Logger {
    boolean isDebugLevel();

    void debug(String format, Object... args);

    void debug(String message, Throwable t);

    void warn(String format, Object... args);

    void warn(String message, Throwable t);

    void error(String format, Object... args);

    void error(String message, Throwable t);
}
