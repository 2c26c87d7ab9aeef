/*
 * Despite the class name, supplies a Repository built by RepositoryModule from a Client, the
 * m_2.b_2 options, an EventMapper, a Locale and a flag Store. Five providers are kept, and each
 * get() resolves them in parameter order and calls provideCheckoutViewModel, keeping no result
 * between calls.
 */
package app.injection;

import app.client.Client;
import app.core.Store;
import app.di.viewmodel.Repository;
import app.requests.EventMapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Locale;

public final class CheckoutViewModelFactory implements Factory {
  private final Provider clientProvider;

  private final Provider keyProvider;

  private final Provider repositoryProvider;

  private final Provider localeProvider;

  private final Provider flagProvider;

  public CheckoutViewModelFactory(Provider clientProvider,
      Provider keyProvider, Provider repositoryProvider,
      Provider localeProvider, Provider flagProvider) {
    this.clientProvider = clientProvider;
    this.keyProvider = keyProvider;
    this.repositoryProvider = repositoryProvider;
    this.localeProvider = localeProvider;
    this.flagProvider = flagProvider;
  }

  public static CheckoutViewModelFactory create(Provider clientProvider,
      Provider keyProvider, Provider repositoryProvider,
      Provider localeProvider, Provider flagProvider) {
    return new CheckoutViewModelFactory(clientProvider, keyProvider, repositoryProvider, localeProvider, flagProvider);
  }

  /**
   * The parameter names do not match the types: keyProvider holds the b_2 options,
   * repositoryProvider the EventMapper and flagProvider the Store. All five are resolved values,
   * passed on to the module in the same order.
   */
  public static Repository provideCheckoutViewModel(Client clientProvider,
      com.stripe.android.core.networking.m_2.b_2 keyProvider, EventMapper repositoryProvider, Locale localeProvider,
      Store flagProvider) {
    return (Repository) Preconditions.e(RepositoryModule.INSTANCE.provideCheckoutViewModel(clientProvider, keyProvider, repositoryProvider, localeProvider, flagProvider));
  }

  @Override
  public Repository get() {
    // A provider bound to the wrong type throws ClassCastException at its cast.
    return provideCheckoutViewModel((Client) clientProvider.get(), (com.stripe.android.core.networking.m_2.b_2) keyProvider.get(), (EventMapper) repositoryProvider.get(), (Locale) localeProvider.get(), (Store) flagProvider.get());
  }
}
