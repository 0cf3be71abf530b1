package io.rollout.android.client;

/**
 * A flag's value as read, and the experiment that decided it (null when none did).
 */
public class FlagImpressionResults {
    private final String value;
    /**
     * Null when no experiment decided the value, as for a plain configured string.
     */
    private final String experiment;

    public FlagImpressionResults(String value, String experiment) {
        this.value = value;
        this.experiment = experiment;
    }

    public String getValue() {
        return value;
    }

    public String getExperiment() {
        return experiment;
    }
}
