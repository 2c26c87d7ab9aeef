/*
 * Assembles a LocalizedPresenter from seven injected dependencies: a Locale, ApiClient, Session2,
 * AuthToken, Repository, Account2 and Environment. get() asks each provider once, in field order,
 * and passes the values by position to newInstance, which calls the LocalizedPresenter constructor
 * in that same order. The constructor, create(), get() and newInstance all use this order, so
 * changing one parameter list means changing the others to match.
 */
package app.factory;

import app.api.ApiClient;
import app.di.viewmodel.AuthToken;
import app.di.viewmodel.Account2;
import app.di.viewmodel.Repository;
import app.di.viewmodel.Session2;
import dagger.internal.Factory;
import dagger.internal.Provider;
import java.util.Locale;

public final class LocalizedSessionFactory implements Factory<LocalizedPresenter> {
  /**
   * The resolved Locale is whatever the binding supplies, because this factory applies no default
   * or fallback.
   */
  private final Provider<Locale> localeProvider;

  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Session2> sessionProvider;

  private final Provider<AuthToken> authTokenProvider;

  private final Provider<Repository> repositoryProvider;

  private final Provider<Account2> accountProvider;

  /**
   * Environment is used without an import, so it resolves to a type in this package.
   */
  private final Provider<Environment> environmentProvider;

  public LocalizedSessionFactory(Provider<Locale> localeProvider,
      Provider<ApiClient> apiClientProvider, Provider<Session2> sessionProvider,
      Provider<AuthToken> authTokenProvider, Provider<Repository> repositoryProvider,
      Provider<Account2> accountProvider, Provider<Environment> environmentProvider) {
    this.localeProvider = localeProvider;
    this.apiClientProvider = apiClientProvider;
    this.sessionProvider = sessionProvider;
    this.authTokenProvider = authTokenProvider;
    this.repositoryProvider = repositoryProvider;
    this.accountProvider = accountProvider;
    this.environmentProvider = environmentProvider;
  }

  @Override
  public LocalizedPresenter get() {
    // If a provider throws, construction stops before the presenter exists, and the providers
    // after it in this list are never queried.
    return newInstance(localeProvider.get(), apiClientProvider.get(), sessionProvider.get(), authTokenProvider.get(), repositoryProvider.get(), accountProvider.get(), environmentProvider.get());
  }

  public static LocalizedSessionFactory create(Provider<Locale> localeProvider,
      Provider<ApiClient> apiClientProvider, Provider<Session2> sessionProvider,
      Provider<AuthToken> authTokenProvider, Provider<Repository> repositoryProvider,
      Provider<Account2> accountProvider, Provider<Environment> environmentProvider) {
    return new LocalizedSessionFactory(localeProvider, apiClientProvider, sessionProvider, authTokenProvider, repositoryProvider, accountProvider, environmentProvider);
  }

  public static LocalizedPresenter newInstance(Locale locale, ApiClient apiClient,
      Session2 session, AuthToken authToken, Repository repository, Account2 account,
      Environment environment) {
    return new LocalizedPresenter(locale, apiClient, session, authToken, repository, account, environment);
  }
}
