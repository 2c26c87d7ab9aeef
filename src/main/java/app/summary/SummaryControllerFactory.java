/*
 * Builds SummaryController instances. get() resolves a Store and a FlowNavigator provider and
 * passes both, in that order, to createController, which calls the constructor. Field names do not
 * match types: coordinatorProvider holds the Store and repositoryProvider holds the FlowNavigator.
 */
package app.summary;

import app.navigation.FlowNavigator;
import app.store.Store;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SummaryControllerFactory implements Factory<SummaryController> {
  private final Provider<Store> coordinatorProvider;
  private final Provider<FlowNavigator> repositoryProvider;

  public SummaryControllerFactory(Provider<Store> coordinatorProvider,
      Provider<FlowNavigator> repositoryProvider) {
    this.coordinatorProvider = coordinatorProvider;
    this.repositoryProvider = repositoryProvider;
  }

  public static SummaryControllerFactory create(Provider<Store> coordinatorProvider,
      Provider<FlowNavigator> repositoryProvider) {
    return new SummaryControllerFactory(coordinatorProvider, repositoryProvider);
  }

  public static SummaryController createController(Store coordinator,
      FlowNavigator repository) {
    return new SummaryController(coordinator, repository);
  }

  @Override
  public SummaryController get() {
    // Nothing is cached here, so every get() resolves both providers again and builds a new
    // controller.
    return createController(coordinatorProvider.get(), repositoryProvider.get());
  }
}
