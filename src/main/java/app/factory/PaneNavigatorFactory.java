/*
 * Produces PaneNavigator objects wired to a Repository, a Store and an ApiClient. The factory
 * keeps one provider per dependency and asks all three each time get() is called.
 */
package app.factory;

import app.api.ApiClient;
import app.di.viewmodel.Repository;
import app.store.Store;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PaneNavigatorFactory implements Factory<PaneNavigator> {
  private final Provider<Repository> repositoryProvider;

  /**
   * Provides the Store, the only dependency here imported from app.store. Its value becomes
   * PaneNavigator's second constructor argument.
   */
  private final Provider<Store> storeProvider;

  private final Provider<ApiClient> apiClientProvider;

  public PaneNavigatorFactory(Provider<Repository> repositoryProvider, Provider<Store> storeProvider,
      Provider<ApiClient> apiClientProvider) {
    this.repositoryProvider = repositoryProvider;
    this.storeProvider = storeProvider;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public PaneNavigator get() {
    return newInstance(repositoryProvider.get(), storeProvider.get(), apiClientProvider.get());
  }

  public static PaneNavigatorFactory create(Provider<Repository> repositoryProvider,
      Provider<Store> storeProvider, Provider<ApiClient> apiClientProvider) {
    return new PaneNavigatorFactory(repositoryProvider, storeProvider, apiClientProvider);
  }

  /**
   * Both get() and direct callers go through this method, so it is the one place where the
   * argument order meets the PaneNavigator constructor.
   */
  public static PaneNavigator newInstance(Repository repository, Store store, ApiClient apiClient) {
    return new PaneNavigator(repository, store, apiClient);
  }
}
