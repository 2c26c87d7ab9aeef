/*
 * Combines the Application with a String into the e_2 value; get() resolves the Application first,
 * then the String, and passes both to the static provideNetworkClient.
 */
package app.injection;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Supplies the network client from DordeVikModule. It holds only providers, so nothing
 * is resolved until get() is called.
 */
public final class NetworkClientFactory implements Factory {
  private final Provider applicationProvider;

  /**
   * Yields a String; provideNetworkClient names that argument stripeAccountIdProvider, though it
   * holds a resolved value.
   */
  private final Provider stringProvider;

  public NetworkClientFactory(Provider applicationProvider,
      Provider stringProvider) {
    this.applicationProvider = applicationProvider;
    this.stringProvider = stringProvider;
  }

  public static NetworkClientFactory create(Provider applicationProvider,
      Provider stringProvider) {
    return new NetworkClientFactory(applicationProvider, stringProvider);
  }

  /**
   * Usable directly with both values in hand; the module's result is cast to e_2 after
   * Preconditions.e.
   */
  public static com.stripe.android.core.networking.e_2 provideNetworkClient(Application application,
      String stripeAccountIdProvider) {
    return (com.stripe.android.core.networking.e_2) Preconditions.e(
        DordeVikModule.INSTANCE.provideNetworkClient(application, stripeAccountIdProvider));
  }

  @Override
  public com.stripe.android.core.networking.e_2 get() {
    return provideNetworkClient((Application) applicationProvider.get(), (String) stringProvider.get());
  }
}
