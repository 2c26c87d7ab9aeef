/*
 * Builds SessionHandler objects from an ApiClient, an AuthToken and an Account2. It asks all three
 * providers on every get() call and passes the values by position to newInstance.
 */
package app.factory;

import app.api.ApiClient;
import app.di.viewmodel.Account2;
import app.di.viewmodel.AuthToken;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SessionHandlerFactory implements Factory<SessionHandler> {
  private final Provider<ApiClient> apiClientProvider;

  /**
   * get() calls this provider for each new SessionHandler, so if the binding returns a changing
   * token, each handler gets the token that was current when it was created.
   */
  private final Provider<AuthToken> authTokenProvider;

  private final Provider<Account2> accountProvider;

  public SessionHandlerFactory(Provider<ApiClient> apiClientProvider,
      Provider<AuthToken> authTokenProvider, Provider<Account2> accountProvider) {
    this.apiClientProvider = apiClientProvider;
    this.authTokenProvider = authTokenProvider;
    this.accountProvider = accountProvider;
  }

  @Override
  public SessionHandler get() {
    return newInstance(apiClientProvider.get(), authTokenProvider.get(), accountProvider.get());
  }

  public static SessionHandlerFactory create(Provider<ApiClient> apiClientProvider,
      Provider<AuthToken> authTokenProvider, Provider<Account2> accountProvider) {
    return new SessionHandlerFactory(apiClientProvider, authTokenProvider, accountProvider);
  }

  public static SessionHandler newInstance(ApiClient apiClient, AuthToken authToken,
      Account2 account) {
    return new SessionHandler(apiClient, authToken, account);
  }
}
