/*
 * Turns a ConsumerApiInput into a ConsumerApi through DordeVikModule's provideConfirmationHandler,
 * the static method that get() delegates to after resolving inputProvider.
 */
package app.injection;

import app.di.viewmodel.ConsumerApi;
import app.di.viewmodel.ConsumerApiInput;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Keeps no result. Every get() reads inputProvider again and calls DordeVikModule
 * again.
 */
public final class ConfirmationFactory implements Factory {
  private final Provider inputProvider;

  public ConfirmationFactory(Provider inputProvider) {
    this.inputProvider = inputProvider;
  }

  public static ConfirmationFactory create(Provider inputProvider) {
    return new ConfirmationFactory(inputProvider);
  }

  /**
   * Callers that already hold a ConsumerApiInput can use this directly; the module result is cast
   * to ConsumerApi after passing through Preconditions.e.
   */
  public static ConsumerApi provideConfirmationHandler(ConsumerApiInput input) {
    return (ConsumerApi) Preconditions.e(DordeVikModule.INSTANCE.provideConfirmationHandler(input));
  }

  @Override
  public ConsumerApi get() {
    return provideConfirmationHandler((ConsumerApiInput) inputProvider.get());
  }
}
