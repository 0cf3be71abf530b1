package io.rollout.remoteconfiguration;

import io.rollout.client.Core;
import io.rollout.context.Context;
import io.rollout.context.MergedContext;

public class RemoteConfiguration<V> extends RemoteConfigurationBase<V> {

  protected RemoteConfiguration(V internalValue, Type type) {
    super(internalValue, type);
  }

  // The first evaluation is frozen and returned on every later call until unfreeze()
  protected V getValue(Context context) {
    // The context passed on the first call decides the value for every later call, even calls with
    // a different context, until unfreeze() resets the flag.
    if (!isFrozen) {
      isFrozen = true;
      // The caller's context is merged with the global context from Core.
      freezeValue = internalGetValue(new MergedContext(Core.getContext(), context));
    }
    return (V) freezeValue;
  }

  @Override
  public void unfreeze() {
    super.unfreeze();
  }
}
