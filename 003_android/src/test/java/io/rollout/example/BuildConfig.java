package io.rollout.example;

/**
 * What the app's build generates: the configuration it ships, base64 encoded.
 */
public final class BuildConfig {
    // {"flags": {"ui.color": "green"}}
    public static final String ROX_EMBEDDED_CONFIGURATION = "eyJmbGFncyI6IHsidWkuY29sb3IiOiAiZ3JlZW4ifX0=";
}
