/*
 * Single-input form of the same pattern: get() wraps its provider in DoubleCheck.lazy and passes
 * it to the errorReporter method on AuthenticatorModule's companion, so the wrapped dependency is
 * not resolved during construction. A null result throws NullPointerException.
 */
package payments.injection;

import app.AppInfo;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import events.ErrorReporter;

public final class RepositoryFactory implements Factory {
  private final Provider provider;

  public RepositoryFactory(Provider provider) {
    this.provider = provider;
  }

  public static RepositoryFactory create(Provider provider) {
    return new RepositoryFactory(provider);
  }

  public static ErrorReporter newInstance(AppInfo logger) {
    return Preconditions.checkNotNullFromProvides(AuthenticatorModule.Companion.errorReporter(logger));
  }

  @Override
  public ErrorReporter get() {
    return newInstance(DoubleCheck.lazy(this.provider));
  }
}
