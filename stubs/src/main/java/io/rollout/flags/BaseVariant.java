// Stand-in for the core library's BaseVariant (the real core can't be had): a flag with a default,
// options, an optional freeze, read from the current configuration.
package io.rollout.flags;

import io.rollout.client.Core;
import io.rollout.context.Context;
import io.rollout.context.MergedContext;

public class BaseVariant {
    private final String defaultValue;
    private final String[] options;
    private String name;
    private Freeze freeze = Freeze.None;
    private String frozenValue;

    public BaseVariant(String defaultValue, String[] options) {
        this.defaultValue = defaultValue;
        this.options = options;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name up to its last dot ("" for a name without one). */
    public String getNamespace() {
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : "";
    }

    public String[] getOptions() {
        return options;
    }

    public Freeze getFreeze() {
        return freeze;
    }

    public void setFreeze(Freeze freeze) {
        this.freeze = freeze;
    }

    public void unfreeze() {
        frozenValue = null;
    }

    /** The value as it stands, with override and freeze, without an impression. */
    public String peek() {
        return peek(null, true, true);
    }

    public String getValue() {
        return getValue(null);
    }

    /** Reads the value, keeps it when a freeze is set and reports the impression. */
    public String getValue(Context context) {
        if (freeze != Freeze.None && frozenValue == null) {
            frozenValue = getOriginalValue(new MergedContext(Core.getContext(), context));
        }
        String value = peek(context, true, true);
        Core.getInstance().reportImpression(this, value);
        return value;
    }

    String peek(Context context, boolean withOverride, boolean withFreeze) {
        FlagOverrides overrides = Core.getInstance().getFeatureFlagsSetter().getOverrides();
        if (withOverride && overrides.hasOverride(name)) {
            return overrides.getOverride(name);
        }
        if (withFreeze && frozenValue != null) {
            return frozenValue;
        }
        return getOriginalValue(new MergedContext(Core.getContext(), context));
    }

    /** The configuration's value for this flag, else its default. */
    String getOriginalValue(MergedContext context) {
        String value = Core.getInstance().evaluate(name, context);
        return value != null ? value : defaultValue;
    }
}
