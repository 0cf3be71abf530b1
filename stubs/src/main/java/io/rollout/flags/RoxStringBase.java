// Stand-in for the core library's RoxStringBase (the real core can't be had): a string flag.
package io.rollout.flags;

public class RoxStringBase extends BaseVariant {
    public RoxStringBase(String defaultValue, String[] options) {
        super(defaultValue, options);
    }
}
