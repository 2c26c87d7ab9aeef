/*
 * Builds the w0_2 value from a Logger2 and a flag Store through DordeVikModule; each get()
 * resolves both providers, Logger2 first, and calls the static provideNetworkDelegate.
 */
package app.injection;

import app.core.Store;
import app.logging.Logger2;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class NetworkDelegateFactory implements Factory {
  /**
   * Despite its name, yields a Logger2, the type CoroutineContextFactory supplies.
   */
  private final Provider contextProvider;

  private final Provider flagProvider;

  public NetworkDelegateFactory(Provider contextProvider,
      Provider flagProvider) {
    this.contextProvider = contextProvider;
    this.flagProvider = flagProvider;
  }

  public static NetworkDelegateFactory create(Provider contextProvider,
      Provider flagProvider) {
    return new NetworkDelegateFactory(contextProvider, flagProvider);
  }

  /**
   * ResourceRepositoryFactory takes a w0_2 of the type returned here; the parameter named context
   * is a Logger2.
   */
  public static com.stripe.android.core.networking.w0_2 provideNetworkDelegate(Logger2 context,
      Store flagProvider) {
    return (com.stripe.android.core.networking.w0_2) Preconditions.e(
        DordeVikModule.INSTANCE.provideNetworkDelegate(context, flagProvider));
  }

  @Override
  public com.stripe.android.core.networking.w0_2 get() {
    return provideNetworkDelegate((Logger2) contextProvider.get(), (Store) flagProvider.get());
  }
}
