/*
 * Creates ResultCollector objects from an ApiClient and an Institution. Unlike most factories
 * here, it puts the ApiClient first, matching the ResultCollector constructor.
 */
package app.factory;

import app.api.ApiClient;
import app.di.viewmodel.Institution;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ResultCollectorFactory implements Factory<ResultCollector> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Institution> institutionProvider;

  public ResultCollectorFactory(Provider<ApiClient> apiClientProvider,
      Provider<Institution> institutionProvider) {
    this.apiClientProvider = apiClientProvider;
    this.institutionProvider = institutionProvider;
  }

  @Override
  public ResultCollector get() {
    // Both providers are asked on every call, the ApiClient first, and their values go straight to
    // newInstance without caching.
    return newInstance(apiClientProvider.get(), institutionProvider.get());
  }

  public static ResultCollectorFactory create(Provider<ApiClient> apiClientProvider,
      Provider<Institution> institutionProvider) {
    return new ResultCollectorFactory(apiClientProvider, institutionProvider);
  }

  public static ResultCollector newInstance(ApiClient apiClient, Institution institution) {
    return new ResultCollector(apiClient, institution);
  }
}
