package io.rollout.example;

/**
 * What the app's build generates: the configuration it ships, base64 encoded.
 */
public final class BuildConfig {
    // {"flags": {"ui.color": "green", "checkout.payment": "card"}, "remoteConfigurations": {"ui.title": "Hello from the app"}}
    public static final String ROX_EMBEDDED_CONFIGURATION = "eyJmbGFncyI6IHsidWkuY29sb3IiOiAiZ3JlZW4iLCAiY2hlY2tvdXQucGF5bWVudCI6ICJjYXJkIn0sICJyZW1vdGVDb25maWd1cmF0aW9ucyI6IHsidWkudGl0bGUiOiAiSGVsbG8gZnJvbSB0aGUgYXBwIn19";
}
