/*
 * Supplies an Authorization built by SharedModule from three inputs: a Client, an m_2.c_2 value
 * and the m_2.b_2 options. The constructor stores the three providers, and each get() resolves all
 * three and calls the static provideAuthorization, keeping no result.
 */
package app.injection;

import app.client.Client;
import app.requests.Authorization;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AuthorizationFactory implements Factory {
  private final Provider clientProvider;

  private final Provider identityProvider;

  private final Provider optionsProvider;

  public AuthorizationFactory(Provider clientProvider,
      Provider identityProvider, Provider optionsProvider) {
    this.clientProvider = clientProvider;
    this.identityProvider = identityProvider;
    this.optionsProvider = optionsProvider;
  }

  public static AuthorizationFactory create(Provider clientProvider,
      Provider identityProvider, Provider optionsProvider) {
    return new AuthorizationFactory(clientProvider, identityProvider, optionsProvider);
  }

  public static Authorization provideAuthorization(Client clientProvider,
      com.stripe.android.core.networking.m_2.c_2 identityProvider,
      com.stripe.android.core.networking.m_2.b_2 optionsProvider) {
    return (Authorization) Preconditions.e(SharedModule.INSTANCE.provideAuthorization(clientProvider, identityProvider, optionsProvider));
  }

  @Override
  public Authorization get() {
    // Java evaluates the arguments left to right, so the client, identity and options providers
    // are resolved in that order, and a binding of the wrong type fails at its cast.
    return provideAuthorization((Client) clientProvider.get(), (com.stripe.android.core.networking.m_2.c_2) identityProvider.get(), (com.stripe.android.core.networking.m_2.b_2) optionsProvider.get());
  }
}
