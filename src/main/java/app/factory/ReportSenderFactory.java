/*
 * Produces DataSource2 objects from a Repository, an ApiClient and a String. get() asks the three
 * providers in that order and forwards the values to newInstance, which calls the DataSource2
 * constructor.
 */
package app.factory;

import app.api.ApiClient;
import app.di.viewmodel.Repository;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ReportSenderFactory implements Factory<DataSource2> {
  private final Provider<Repository> repositoryProvider;

  private final Provider<ApiClient> apiClientProvider;

  /**
   * Supplies the String passed as DataSource2's third argument. The factory does no checking, so
   * null or empty values go through as given.
   */
  private final Provider<String> stringProvider;

  public ReportSenderFactory(Provider<Repository> repositoryProvider,
      Provider<ApiClient> apiClientProvider, Provider<String> stringProvider) {
    this.repositoryProvider = repositoryProvider;
    this.apiClientProvider = apiClientProvider;
    this.stringProvider = stringProvider;
  }

  @Override
  public DataSource2 get() {
    return newInstance(repositoryProvider.get(), apiClientProvider.get(), stringProvider.get());
  }

  public static ReportSenderFactory create(Provider<Repository> repositoryProvider,
      Provider<ApiClient> apiClientProvider, Provider<String> stringProvider) {
    return new ReportSenderFactory(repositoryProvider, apiClientProvider, stringProvider);
  }

  public static DataSource2 newInstance(Repository repository, ApiClient apiClient,
      String string) {
    return new DataSource2(repository, apiClient, string);
  }
}
