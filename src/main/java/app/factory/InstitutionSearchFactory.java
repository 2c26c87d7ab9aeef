/*
 * Builds InstitutionSearch objects for Dagger from a Repository and an ApiClient. get() asks the
 * providers in that order and passes the results to newInstance.
 */
package app.factory;

import app.api.ApiClient;
import app.di.viewmodel.Repository;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class InstitutionSearchFactory implements Factory<InstitutionSearch> {
  private final Provider<Repository> repositoryProvider;

  private final Provider<ApiClient> apiClientProvider;

  public InstitutionSearchFactory(Provider<Repository> repositoryProvider,
      Provider<ApiClient> apiClientProvider) {
    this.repositoryProvider = repositoryProvider;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public InstitutionSearch get() {
    // Java evaluates arguments left to right, so the Repository provider is asked before the
    // ApiClient provider on every call.
    return newInstance(repositoryProvider.get(), apiClientProvider.get());
  }

  public static InstitutionSearchFactory create(Provider<Repository> repositoryProvider,
      Provider<ApiClient> apiClientProvider) {
    return new InstitutionSearchFactory(repositoryProvider, apiClientProvider);
  }

  public static InstitutionSearch newInstance(Repository repository, ApiClient apiClient) {
    return new InstitutionSearch(repository, apiClient);
  }
}
