/*
 * Derives the ElementsSessionContext.c_2 value from SessionArgs through SharedModule, in the same
 * way ElementsSessionContextFactory does for the outer type.
 */
package app.injection;

import app.session.SessionArgs;

import com.stripe.android.financialconnections.ElementsSessionContext;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ElementsSessionOptionsFactory implements Factory {
  private final Provider stateProvider;

  public ElementsSessionOptionsFactory(Provider stateProvider) {
    this.stateProvider = stateProvider;
  }

  public static ElementsSessionOptionsFactory create(Provider stateProvider) {
    return new ElementsSessionOptionsFactory(stateProvider);
  }

  public static ElementsSessionContext.c_2 provideElementsSessionOptions(SessionArgs stateProvider) {
    // Returned straight from SharedModule with no Preconditions.e step; the parameter holds a
    // resolved SessionArgs despite its name stateProvider.
    return SharedModule.INSTANCE.provideElementsSessionOptions(stateProvider);
  }

  @Override
  public ElementsSessionContext.c_2 get() {
    return provideElementsSessionOptions((SessionArgs) stateProvider.get());
  }
}
