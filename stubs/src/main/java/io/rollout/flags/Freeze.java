// Stand-in for the core library's Freeze (the real core can't be had): how long a read value is kept.
package io.rollout.flags;

public enum Freeze {
    None,
    UntilForeground,
    UntilLaunch
}
