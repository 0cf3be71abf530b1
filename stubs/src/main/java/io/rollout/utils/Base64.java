// Stand-in for the core library's Base64 (the real core can't be had), handing on to the JDK's.
package io.rollout.utils;

public class Base64 {
    /** Throws IllegalArgumentException for text that is not base64; flags are Android's (0 = default). */
    public static byte[] decode(String text, int flags) {
        return java.util.Base64.getDecoder().decode(text.trim());
    }
}
