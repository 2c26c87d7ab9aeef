/*
 * Supplies the m_2.c_2 value from two Strings through DordeVikModule; get() resolves the id
 * provider, then the secret provider, and calls provideClientIdentity each time.
 */
package app.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class ClientIdentityFactory implements Factory {
  private final Provider idProvider;

  private final Provider secretProvider;

  public ClientIdentityFactory(Provider idProvider,
      Provider secretProvider) {
    this.idProvider = idProvider;
    this.secretProvider = secretProvider;
  }

  public static ClientIdentityFactory create(Provider idProvider,
      Provider secretProvider) {
    return new ClientIdentityFactory(idProvider, secretProvider);
  }

  /**
   * Both arguments are plain Strings, so swapping idProvider and secretProvider would still
   * compile; the module receives them in this order.
   */
  public static com.stripe.android.core.networking.m_2.c_2 provideClientIdentity(String idProvider,
      String secretProvider) {
    return (com.stripe.android.core.networking.m_2.c_2) Preconditions.e(
        DordeVikModule.INSTANCE.provideClientIdentity(idProvider, secretProvider));
  }

  @Override
  public com.stripe.android.core.networking.m_2.c_2 get() {
    return provideClientIdentity((String) idProvider.get(), (String) secretProvider.get());
  }
}
