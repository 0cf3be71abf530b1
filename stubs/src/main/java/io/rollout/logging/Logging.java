// Stand-in for the core library's Logging (the real core can't be had): the logger in use; until an
// SDK sets one, warnings and errors go to standard error.
package io.rollout.logging;

public class Logging {
    private static Logger logger = new Logger() {
        public boolean isDebugLevel() {
            return false;
        }

        public void debug(String format, Object... args) {
        }

        public void debug(String message, Throwable t) {
        }

        public void warn(String format, Object... args) {
            System.err.println(String.format(format, args));
        }

        public void warn(String message, Throwable t) {
            System.err.println(message + ": " + t);
        }

        public void error(String format, Object... args) {
            System.err.println(String.format(format, args));
        }

        public void error(String message, Throwable t) {
            System.err.println(message + ": " + t);
        }
    };

    public static Logger getLogger() {
        return logger;
    }

    public static void setLogger(Logger logger) {
        Logging.logger = logger;
    }
}
