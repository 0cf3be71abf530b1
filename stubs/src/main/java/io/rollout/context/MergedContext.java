// Stand-in for the core library's MergedContext (the real core can't be had): a call's context
// over the global one.
package io.rollout.context;

public class MergedContext extends Context {
    private final Context global;
    private final Context local;

    public MergedContext(Context global, Context local) {
        super(null);
        this.global = global;
        this.local = local;
    }

    @Override
    public Object get(String key) {
        Object value = local != null ? local.get(key) : null;
        return value != null || global == null ? value : global.get(key);
    }
}
