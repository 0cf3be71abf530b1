// Stand-in for the core library's RemoteConfigurationBase (the real core can't be had): a value
// of the configuration's "remoteConfigurations", typed, with a default.
package io.rollout.remoteconfiguration;

import io.rollout.client.Core;
import io.rollout.context.Context;
import io.rollout.context.MergedContext;
import io.rollout.flags.Freeze;

public class RemoteConfigurationBase<V> {
    public enum Type { BOOL, DOUBLE, INT, STRING }

    private final V defaultValue;
    private final Type type;
    private String name;
    private Freeze freeze = Freeze.None;
    protected boolean isFrozen;
    protected V freezeValue;

    protected RemoteConfigurationBase(V defaultValue, Type type) {
        this.defaultValue = defaultValue;
        this.type = type;
    }

    public V getValue() {
        return getValue((Context) null);
    }

    protected V getValue(Context context) {
        return internalGetValue(new MergedContext(Core.getContext(), context));
    }

    /** The configuration's value converted to the type, else the default. */
    protected V internalGetValue(MergedContext context) {
        Object value = Core.getInstance().getRemoteConfigurationValue(name);
        if (value == null) {
            return defaultValue;
        }
        String text = String.valueOf(value);
        try {
            switch (type) {
                case BOOL:
                    return (V) Boolean.valueOf(text);
                case DOUBLE:
                    return (V) Double.valueOf(text);
                case INT:
                    return (V) Integer.valueOf(text);
                default:
                    return (V) text;
            }
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void unfreeze() {
        isFrozen = false;
        freezeValue = null;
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

    public Freeze getFreeze() {
        return freeze;
    }

    public void setFreeze(Freeze freeze) {
        this.freeze = freeze;
    }
}
