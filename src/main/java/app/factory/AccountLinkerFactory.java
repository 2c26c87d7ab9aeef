/*
 * Builds AccountLinker objects for Dagger: get() pulls an Account2 and then an ApiClient from the
 * two stored providers and passes them to newInstance, which calls the constructor. create() just
 * wraps the providers in a new factory.
 */
package app.factory;

import app.api.ApiClient;
import app.di.viewmodel.Account2;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AccountLinkerFactory implements Factory<AccountLinker> {
  private final Provider<Account2> accountProvider;

  private final Provider<ApiClient> apiClientProvider;

  public AccountLinkerFactory(Provider<Account2> accountProvider,
      Provider<ApiClient> apiClientProvider) {
    this.accountProvider = accountProvider;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public AccountLinker get() {
    // Each call constructs a new AccountLinker, because nothing is cached here. Whether its
    // arguments are shared between calls depends on the bindings behind the providers.
    return newInstance(accountProvider.get(), apiClientProvider.get());
  }

  public static AccountLinkerFactory create(Provider<Account2> accountProvider,
      Provider<ApiClient> apiClientProvider) {
    return new AccountLinkerFactory(accountProvider, apiClientProvider);
  }

  public static AccountLinker newInstance(Account2 account, ApiClient apiClient) {
    return new AccountLinker(account, apiClient);
  }
}
