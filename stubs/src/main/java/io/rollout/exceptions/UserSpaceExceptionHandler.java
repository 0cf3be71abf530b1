// Stand-in for the core library's UserSpaceExceptionHandler (the real core can't be had): hears
// what the app's own callbacks throw.
package io.rollout.exceptions;

public interface UserSpaceExceptionHandler {
    void handleException(Exception exception);
}
