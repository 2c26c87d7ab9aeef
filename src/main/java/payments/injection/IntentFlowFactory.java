/*
 * Dagger factory producing an IntentFlow: get() pulls IntentFlowParams from the provider and asks
 * the held IntentFlowModule instance to build the flow, so the same module is reused while the
 * params are resolved again on every call.
 */
package payments.injection;

import authentication.IntentFlow;
import authentication.IntentFlowParams;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class IntentFlowFactory implements Factory {
  private final IntentFlowModule intentFlowModule;

  private final Provider<IntentFlowParams> provider;

  public IntentFlowFactory(IntentFlowModule intentFlowModule,
      Provider<IntentFlowParams> provider) {
    this.intentFlowModule = intentFlowModule;
    this.provider = provider;
  }

  public static IntentFlowFactory create(IntentFlowModule intentFlowModule,
      Provider<IntentFlowParams> provider) {
    return new IntentFlowFactory(intentFlowModule, provider);
  }

  public static IntentFlow newInstance(IntentFlowModule intentFlowModule,
      IntentFlowParams intentFlowParams) {
    // A null result from intentFlow() becomes a NullPointerException here instead of reaching
    // callers.
    return Preconditions.checkNotNullFromProvides(intentFlowModule.intentFlow(intentFlowParams));
  }

  @Override
  public IntentFlow get() {
    return newInstance(this.intentFlowModule, this.provider.get());
  }
}
