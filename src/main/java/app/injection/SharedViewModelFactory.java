/*
 * The constructor stores five providers, and each get() resolves them left to right, casts each
 * value and calls the static provideSharedViewModel; no Account2 is kept between calls.
 */
package app.injection;

import app.client.Client;
import app.core.Store;
import app.di.viewmodel.Account2;
import app.requests.EventMapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Builds the Account2 in SharedModule from a client, event mapper, options, flag Store and an x0_2
 * owner. x0_2 is the type DordeVikComponent.Builder takes as the view model store
 * owner.
 */
public final class SharedViewModelFactory implements Factory {
  private final Provider clientProvider;

  /**
   * Despite its name, yields the EventMapper, the type EventMapperFactory supplies.
   */
  private final Provider repositoryProvider;

  /**
   * Yields the m_2.b_2 options, the type ApiOptionsFactory produces.
   */
  private final Provider optionsProvider;

  /**
   * Yields the flag Store, the type FlagStateFactory produces.
   */
  private final Provider flagProvider;

  private final Provider ownerProvider;

  public SharedViewModelFactory(Provider clientProvider,
      Provider repositoryProvider, Provider optionsProvider,
      Provider flagProvider, Provider ownerProvider) {
    this.clientProvider = clientProvider;
    this.repositoryProvider = repositoryProvider;
    this.optionsProvider = optionsProvider;
    this.flagProvider = flagProvider;
    this.ownerProvider = ownerProvider;
  }

  public static SharedViewModelFactory create(Provider clientProvider,
      Provider repositoryProvider, Provider optionsProvider,
      Provider flagProvider, Provider ownerProvider) {
    return new SharedViewModelFactory(clientProvider, repositoryProvider, optionsProvider, flagProvider, ownerProvider);
  }

  /**
   * All five parameters are resolved values with distinct types, so the call in get() cannot pass
   * them in swapped order without a compile error.
   */
  public static Account2 provideSharedViewModel(Client clientProvider,
      EventMapper repositoryProvider, com.stripe.android.core.networking.m_2.b_2 optionsProvider, Store flagProvider,
      androidx.lifecycle.x0_2 ownerProvider) {
    return (Account2) Preconditions.e(SharedModule.INSTANCE.provideSharedViewModel(clientProvider, repositoryProvider, optionsProvider, flagProvider, ownerProvider));
  }

  @Override
  public Account2 get() {
    // A binding of the wrong type throws ClassCastException at its cast.
    return provideSharedViewModel((Client) clientProvider.get(), (EventMapper) repositoryProvider.get(), (com.stripe.android.core.networking.m_2.b_2) optionsProvider.get(), (Store) flagProvider.get(), (androidx.lifecycle.x0_2) ownerProvider.get());
  }
}
