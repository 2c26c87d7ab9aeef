/*
 * Each get() resolves the Application and calls the static provideResourceProvider;
 * ResourceProvider is one of the nine inputs ComposeViewModelFactory takes.
 */
package app.injection;

import android.app.Application;

import app.resources.ResourceProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Builds the ResourceProvider from the Application through DordeVikModule. The factory
 * itself stores only the Application provider.
 */
public final class ResourceProviderFactory implements Factory {
  private final Provider applicationProvider;

  public ResourceProviderFactory(Provider applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  public static ResourceProviderFactory create(Provider applicationProvider) {
    return new ResourceProviderFactory(applicationProvider);
  }

  /**
   * Callable directly with a resolved Application; the module result is cast to ResourceProvider
   * after Preconditions.e, and nothing is cached between calls.
   */
  public static ResourceProvider provideResourceProvider(Application application) {
    return (ResourceProvider) Preconditions.e(DordeVikModule.INSTANCE.provideResourceProvider(application));
  }

  @Override
  public ResourceProvider get() {
    return provideResourceProvider((Application) applicationProvider.get());
  }
}
