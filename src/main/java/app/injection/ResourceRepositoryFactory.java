/*
 * Builds a ResourceRepository in SharedModule from Settings and the w0_2 value; the constructor
 * stores both providers, and each get() resolves Settings first, then w0_2.
 */
package app.injection;

import app.core.Settings;
import app.repository.ResourceRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class ResourceRepositoryFactory implements Factory {
  private final Provider settingsProvider;

  /**
   * Yields the w0_2 value, the type NetworkDelegateFactory produces.
   */
  private final Provider delegateProvider;

  public ResourceRepositoryFactory(Provider settingsProvider,
      Provider delegateProvider) {
    this.settingsProvider = settingsProvider;
    this.delegateProvider = delegateProvider;
  }

  public static ResourceRepositoryFactory create(Provider settingsProvider,
      Provider delegateProvider) {
    return new ResourceRepositoryFactory(settingsProvider, delegateProvider);
  }

  /**
   * Both parameters are resolved values despite their Provider-style names; the ResourceRepository
   * returned here is the first input ComposeViewModelFactory takes.
   */
  public static ResourceRepository provideResourceRepository(Settings settingsProvider,
      com.stripe.android.core.networking.w0_2 delegateProvider) {
    return (ResourceRepository) Preconditions.e(SharedModule.INSTANCE.provideResourceRepository(settingsProvider, delegateProvider));
  }

  @Override
  public ResourceRepository get() {
    return provideResourceRepository((Settings) settingsProvider.get(), (com.stripe.android.core.networking.w0_2) delegateProvider.get());
  }
}
