/*
 * Dagger factory that builds a new e_2 from the ConfirmationModule dependencies each time get()
 * runs, pulling those dependencies from the provider on every call.
 */
package payments.confirmation;

import confirmation.ConfirmationModule;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConfirmationFactory implements Factory {
  private final Provider<ConfirmationModule.Dependencies> provider;

  public ConfirmationFactory(Provider<ConfirmationModule.Dependencies> provider) {
    this.provider = provider;
  }

  public static ConfirmationFactory create(
      Provider<ConfirmationModule.Dependencies> provider) {
    return new ConfirmationFactory(provider);
  }

  /**
   * newInstance constructs directly, so it can be used without a provider when the dependencies
   * are already in hand.
   */
  public static com.stripe.android.paymentelement.confirmation.e_2 newInstance(
      ConfirmationModule.Dependencies dependencies) {
    return new com.stripe.android.paymentelement.confirmation.e_2(dependencies);
  }

  @Override
  public com.stripe.android.paymentelement.confirmation.e_2 get() {
    return newInstance(this.provider.get());
  }
}
