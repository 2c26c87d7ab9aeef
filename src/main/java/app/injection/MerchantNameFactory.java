/*
 * Reads the merchant name String out of the ApiClient configuration through ConfigurationModule,
 * resolving the configuration on each get().
 */
package app.injection;

import app.config.ApiClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MerchantNameFactory implements Factory {
  private final Provider configProvider;

  public MerchantNameFactory(Provider configProvider) {
    this.configProvider = configProvider;
  }

  public static MerchantNameFactory create(Provider configProvider) {
    return new MerchantNameFactory(configProvider);
  }

  public static String provideMerchantName(ApiClient config) {
    // Returned straight from ConfigurationModule, unlike ApiKeyFactory's key, which passes through
    // Preconditions.e first.
    return ConfigurationModule.INSTANCE.provideMerchantName(config);
  }

  @Override
  public String get() {
    return provideMerchantName((ApiClient) configProvider.get());
  }
}
