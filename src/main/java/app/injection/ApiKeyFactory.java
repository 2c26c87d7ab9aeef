/*
 * Supplies the API key String: each get() resolves the ApiClient configuration and asks
 * ConfigurationModule for the key, with no caching between calls.
 */
package app.injection;

import app.config.ApiClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class ApiKeyFactory implements Factory {
  private final Provider configProvider;

  public ApiKeyFactory(Provider configProvider) {
    this.configProvider = configProvider;
  }

  public static ApiKeyFactory create(Provider configProvider) {
    return new ApiKeyFactory(configProvider);
  }

  /**
   * Callable directly when an ApiClient is already resolved, bypassing the provider.
   */
  public static String provideApiKey(ApiClient config) {
    return (String) Preconditions.e(ConfigurationModule.INSTANCE.provideApiKey(config));
  }

  @Override
  public String get() {
    return provideApiKey((ApiClient) configProvider.get());
  }
}
