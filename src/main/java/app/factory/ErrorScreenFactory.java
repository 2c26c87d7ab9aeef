/*
 * Creates ErrorScreen objects from a single Institution dependency, which is pulled from its
 * provider each time get() is called.
 */
package app.factory;

import app.di.viewmodel.Institution;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ErrorScreenFactory implements Factory<ErrorScreen> {
  private final Provider<Institution> institutionProvider;

  public ErrorScreenFactory(Provider<Institution> institutionProvider) {
    this.institutionProvider = institutionProvider;
  }

  @Override
  public ErrorScreen get() {
    return newInstance(institutionProvider.get());
  }

  public static ErrorScreenFactory create(Provider<Institution> institutionProvider) {
    return new ErrorScreenFactory(institutionProvider);
  }

  /**
   * Lets callers that hold an Institution build an ErrorScreen without a provider. get() uses this
   * same path.
   */
  public static ErrorScreen newInstance(Institution institution) {
    return new ErrorScreen(institution);
  }
}
