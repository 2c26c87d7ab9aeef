/*
 * Supplies AccountSelector instances through Dagger's Factory contract by holding providers for an
 * Account2 and an ApiClient and asking both for values on every get().
 */
package app.factory;

import app.api.ApiClient;
import app.di.viewmodel.Account2;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AccountSelectorFactory implements Factory<AccountSelector> {
  private final Provider<Account2> accountProvider;

  private final Provider<ApiClient> apiClientProvider;

  public AccountSelectorFactory(Provider<Account2> accountProvider,
      Provider<ApiClient> apiClientProvider) {
    this.accountProvider = accountProvider;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public AccountSelector get() {
    return newInstance(accountProvider.get(), apiClientProvider.get());
  }

  public static AccountSelectorFactory create(Provider<Account2> accountProvider,
      Provider<ApiClient> apiClientProvider) {
    return new AccountSelectorFactory(accountProvider, apiClientProvider);
  }

  /**
   * Callers that already hold both dependencies can use this static path without providers. get()
   * routes through it too, so both paths build the object the same way.
   */
  public static AccountSelector newInstance(Account2 account, ApiClient apiClient) {
    return new AccountSelector(account, apiClient);
  }
}
