/*
 * Builds ErrorHandler objects from three injected values: a Repository, an ApiClient and a String.
 * Each is obtained from its provider on every get() call and passed by position to newInstance.
 */
package app.factory;

import app.api.ApiClient;
import app.di.viewmodel.Repository;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ErrorHandlerFactory implements Factory<ErrorHandler> {
  private final Provider<Repository> repositoryProvider;

  private final Provider<ApiClient> apiClientProvider;

  /**
   * The String comes entirely from whatever binding feeds this provider. This factory neither
   * checks nor alters it, so a null or empty String reaches ErrorHandler unchanged.
   */
  private final Provider<String> stringProvider;

  public ErrorHandlerFactory(Provider<Repository> repositoryProvider,
      Provider<ApiClient> apiClientProvider, Provider<String> stringProvider) {
    this.repositoryProvider = repositoryProvider;
    this.apiClientProvider = apiClientProvider;
    this.stringProvider = stringProvider;
  }

  @Override
  public ErrorHandler get() {
    return newInstance(repositoryProvider.get(), apiClientProvider.get(), stringProvider.get());
  }

  public static ErrorHandlerFactory create(Provider<Repository> repositoryProvider,
      Provider<ApiClient> apiClientProvider, Provider<String> stringProvider) {
    return new ErrorHandlerFactory(repositoryProvider, apiClientProvider, stringProvider);
  }

  public static ErrorHandler newInstance(Repository repository, ApiClient apiClient,
      String string) {
    return new ErrorHandler(repository, apiClient, string);
  }
}
