/*
 * Creates ManifestLoader objects from an Account2 and an ApiClient, both drawn from providers when
 * get() runs and passed to newInstance.
 */
package app.factory;

import app.api.ApiClient;
import app.di.viewmodel.Account2;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ManifestLoaderFactory implements Factory<ManifestLoader> {
  private final Provider<Account2> accountProvider;

  private final Provider<ApiClient> apiClientProvider;

  public ManifestLoaderFactory(Provider<Account2> accountProvider,
      Provider<ApiClient> apiClientProvider) {
    this.accountProvider = accountProvider;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public ManifestLoader get() {
    // A new ManifestLoader comes back on every call, because neither get() nor newInstance keeps a
    // reference to instances it has built.
    return newInstance(accountProvider.get(), apiClientProvider.get());
  }

  public static ManifestLoaderFactory create(Provider<Account2> accountProvider,
      Provider<ApiClient> apiClientProvider) {
    return new ManifestLoaderFactory(accountProvider, apiClientProvider);
  }

  public static ManifestLoader newInstance(Account2 account, ApiClient apiClient) {
    return new ManifestLoader(account, apiClient);
  }
}
