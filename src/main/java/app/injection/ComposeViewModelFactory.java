/*
 * Despite the class name, supplies an Institution built by SharedModule from nine inputs, among
 * them a ResourceRepository, EventMapper, Authorization, Locale, flag Store, ConsumerRepository
 * and ElementsSessionContext. The constructor stores the nine providers, and each get() resolves
 * all of them left to right and passes the values to the static provideComposeViewModel. Nothing
 * is built until get() runs, and no result is kept.
 */
package app.injection;

import com.stripe.android.financialconnections.ElementsSessionContext;

import app.core.Store;
import app.di.viewmodel.ConsumerSessionListener;
import app.di.viewmodel.Institution;
import app.factory.ConsumerRepository;
import app.repository.ResourceRepository;
import app.requests.Authorization;
import app.requests.EventMapper;
import app.resources.ResourceProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Locale;

public final class ComposeViewModelFactory implements Factory {
  /**
   * Each field's name matches the parameter at the same position, not the type it yields:
   * formProvider yields the ResourceRepository, repositoryProvider the EventMapper, mapperProvider
   * the Authorization and configProvider the ConsumerSessionListener.
   */
  private final Provider formProvider;

  private final Provider repositoryProvider;

  private final Provider mapperProvider;

  private final Provider configProvider;

  private final Provider localeProvider;

  private final Provider flagProvider;

  private final Provider consumerProvider;

  private final Provider resourceProvider;

  /**
   * Yields the ElementsSessionContext, the type ElementsSessionContextFactory supplies.
   */
  private final Provider contextProvider;

  public ComposeViewModelFactory(Provider formProvider,
      Provider repositoryProvider, Provider mapperProvider,
      Provider configProvider, Provider localeProvider,
      Provider flagProvider, Provider consumerProvider,
      Provider resourceProvider, Provider contextProvider) {
    this.formProvider = formProvider;
    this.repositoryProvider = repositoryProvider;
    this.mapperProvider = mapperProvider;
    this.configProvider = configProvider;
    this.localeProvider = localeProvider;
    this.flagProvider = flagProvider;
    this.consumerProvider = consumerProvider;
    this.resourceProvider = resourceProvider;
    this.contextProvider = contextProvider;
  }

  public static ComposeViewModelFactory create(Provider formProvider,
      Provider repositoryProvider, Provider mapperProvider,
      Provider configProvider, Provider localeProvider,
      Provider flagProvider, Provider consumerProvider,
      Provider resourceProvider, Provider contextProvider) {
    return new ComposeViewModelFactory(formProvider, repositoryProvider, mapperProvider, configProvider, localeProvider, flagProvider, consumerProvider, resourceProvider, contextProvider);
  }

  public static Institution provideComposeViewModel(ResourceRepository formProvider,
      EventMapper repositoryProvider, Authorization mapperProvider,
      ConsumerSessionListener configProvider, Locale localeProvider,
      Store flagProvider, ConsumerRepository consumerProvider,
      ResourceProvider resourceProvider, ElementsSessionContext contextProvider) {
    // The nine parameter types are all distinct, so passing two of them in swapped order from
    // get() fails to compile rather than mixing values.
    return (Institution) Preconditions.e(SharedModule.INSTANCE.provideComposeViewModel(formProvider, repositoryProvider, mapperProvider, configProvider, localeProvider, flagProvider, consumerProvider, resourceProvider, contextProvider));
  }

  @Override
  public Institution get() {
    // A binding of the wrong type throws ClassCastException at its cast, after the providers to
    // its left have already been resolved.
    return provideComposeViewModel((ResourceRepository) formProvider.get(), (EventMapper) repositoryProvider.get(), (Authorization) mapperProvider.get(), (ConsumerSessionListener) configProvider.get(), (Locale) localeProvider.get(), (Store) flagProvider.get(), (ConsumerRepository) consumerProvider.get(), (ResourceProvider) resourceProvider.get(), (ElementsSessionContext) contextProvider.get());
  }
}
