/*
 * Dagger factory that produces an ErrorReporter from the errorReporter method on
 * AuthenticatorModule's companion, given a lazily wrapped dependency and a Reporter. get() wraps
 * loggerProvider in DoubleCheck.lazy, so the dependency is resolved at most once, on first use,
 * and never during construction. This is what lets PaymentComponentImpl pass its still-unset
 * DelegateFactory here.
 */
package payments.injection;

import app.AppInfo;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import events.ErrorReporter;

import reporting.Reporter;

public final class PaymentRepositoryFactory implements Factory {
  private final Provider loggerProvider;

  private final Provider<Reporter> eventReporterProvider;

  public PaymentRepositoryFactory(Provider loggerProvider,
      Provider<Reporter> eventReporterProvider) {
    this.loggerProvider = loggerProvider;
    this.eventReporterProvider = eventReporterProvider;
  }

  public static PaymentRepositoryFactory create(Provider loggerProvider,
      Provider<Reporter> eventReporterProvider) {
    return new PaymentRepositoryFactory(loggerProvider, eventReporterProvider);
  }

  public static ErrorReporter newInstance(AppInfo logger, Reporter eventReporter) {
    // A null result from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AuthenticatorModule.Companion.errorReporter(logger, eventReporter));
  }

  @Override
  public ErrorReporter get() {
    return newInstance(DoubleCheck.lazy(this.loggerProvider), this.eventReporterProvider.get());
  }
}
