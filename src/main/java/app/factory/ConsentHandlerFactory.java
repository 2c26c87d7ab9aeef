/*
 * Produces ConsentHandler instances for dependency injection: get() asks the Account2 provider,
 * then the ApiClient provider, and forwards both values to newInstance, which constructs the
 * handler.
 */
package app.factory;

import app.api.ApiClient;
import app.di.viewmodel.Account2;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConsentHandlerFactory implements Factory<ConsentHandler> {
  private final Provider<Account2> accountProvider;

  private final Provider<ApiClient> apiClientProvider;

  public ConsentHandlerFactory(Provider<Account2> accountProvider,
      Provider<ApiClient> apiClientProvider) {
    this.accountProvider = accountProvider;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public ConsentHandler get() {
    // Nothing is cached, so two get() calls give two distinct ConsentHandler objects, even if the
    // providers return the same Account2 and ApiClient.
    return newInstance(accountProvider.get(), apiClientProvider.get());
  }

  public static ConsentHandlerFactory create(Provider<Account2> accountProvider,
      Provider<ApiClient> apiClientProvider) {
    return new ConsentHandlerFactory(accountProvider, apiClientProvider);
  }

  public static ConsentHandler newInstance(Account2 account, ApiClient apiClient) {
    return new ConsentHandler(account, apiClient);
  }
}
