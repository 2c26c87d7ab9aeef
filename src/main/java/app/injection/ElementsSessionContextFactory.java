/*
 * Derives the ElementsSessionContext from SessionArgs through SharedModule; each get() resolves
 * stateProvider and calls the static provideElementsSessionContext.
 */
package app.injection;

import app.session.SessionArgs;

import com.stripe.android.financialconnections.ElementsSessionContext;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ElementsSessionContextFactory implements Factory {
  private final Provider stateProvider;

  public ElementsSessionContextFactory(Provider stateProvider) {
    this.stateProvider = stateProvider;
  }

  public static ElementsSessionContextFactory create(Provider stateProvider) {
    return new ElementsSessionContextFactory(stateProvider);
  }

  public static ElementsSessionContext provideElementsSessionContext(SessionArgs stateProvider) {
    // Unlike most factories here, the module result is returned without passing through
    // Preconditions.e, so whatever SharedModule returns reaches the caller as is.
    return SharedModule.INSTANCE.provideElementsSessionContext(stateProvider);
  }

  @Override
  public ElementsSessionContext get() {
    return provideElementsSessionContext((SessionArgs) stateProvider.get());
  }
}
