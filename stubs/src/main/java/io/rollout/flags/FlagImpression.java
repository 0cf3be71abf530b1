// Stand-in for the core library's FlagImpression (the real core can't be had): a flag's value as read.
package io.rollout.flags;

public class FlagImpression {
    private final String value;
    private final String experiment;

    public FlagImpression(String value, String experiment) {
        this.value = value;
        this.experiment = experiment;
    }

    public String getValue() {
        return value;
    }

    /** The experiment the configuration names for the flag, or null. */
    public String getExperiment() {
        return experiment;
    }
}
