/*
 * The constructor only stores five providers, and nothing is resolved until get(), which resolves
 * them left to right and passes the values to the static provideSessionRepository, keeping no
 * result. DordeVikComponent's getSessionRepository returns a SessionRepository, a different type
 * from the FlowNavigator built here.
 */
package app.injection;

import android.app.Application;

import app.analytics.FlowNavigator;
import app.config.ApiClient;
import app.factory.DataSource2;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Locale;

/**
 * Supplies a FlowNavigator, despite the class name, from Application, DataSource2, Locale,
 * ApiClient and i_2 through DordeVikModule.
 */
public final class SessionRepositoryFactory implements Factory {
  private final Provider applicationProvider;

  /**
   * Yields the DataSource2 value, the same type TokenStoreFactory turns into a TokenStore.
   */
  private final Provider sessionProvider;

  /**
   * Yields a Locale, the type LocaleFactory supplies.
   */
  private final Provider localeProvider;

  /**
   * Yields the ApiClient configuration, the type that ApiKeyFactory and MerchantNameFactory read
   * from.
   */
  private final Provider configProvider;

  /**
   * Yields the i_2 value, which get() casts before the call.
   */
  private final Provider requestProvider;

  public SessionRepositoryFactory(Provider applicationProvider,
      Provider sessionProvider, Provider localeProvider,
      Provider configProvider, Provider requestProvider) {
    this.applicationProvider = applicationProvider;
    this.sessionProvider = sessionProvider;
    this.localeProvider = localeProvider;
    this.configProvider = configProvider;
    this.requestProvider = requestProvider;
  }

  public static SessionRepositoryFactory create(Provider applicationProvider,
      Provider sessionProvider, Provider localeProvider,
      Provider configProvider, Provider requestProvider) {
    return new SessionRepositoryFactory(applicationProvider, sessionProvider, localeProvider, configProvider, requestProvider);
  }

  /**
   * All five parameters are resolved values despite their Provider-style names. Their order
   * matches DordeVikModule's method.
   */
  public static FlowNavigator provideSessionRepository(Application applicationProvider,
      DataSource2 sessionProvider, Locale localeProvider,
      ApiClient configProvider, com.stripe.android.core.networking.i_2 requestProvider) {
    return (FlowNavigator) Preconditions.e(DordeVikModule.INSTANCE.provideSessionRepository(applicationProvider, sessionProvider, localeProvider, configProvider, requestProvider));
  }

  @Override
  public FlowNavigator get() {
    // A binding of the wrong type throws ClassCastException at its cast, after the providers to
    // its left have already run.
    return provideSessionRepository((Application) applicationProvider.get(), (DataSource2) sessionProvider.get(), (Locale) localeProvider.get(), (ApiClient) configProvider.get(), (com.stripe.android.core.networking.i_2) requestProvider.get());
  }
}
