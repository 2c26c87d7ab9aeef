/*
 * Dependency-injection factory for the AnalyticsTracker: get() resolves the reporter from the
 * stored provider and passes it to the static provideAnalyticsTracker, which callers can also use
 * directly with a reporter already in hand.
 */
package app.injection;

import app.analytics.AnalyticsTracker;

import com.stripe.android.financialconnections.analytics.DefaultFinancialConnectionsEventReporter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Wraps a DefaultFinancialConnectionsEventReporter into an AnalyticsTracker through
 * DordeVikModule, once per get() call.
 */
public final class AnalyticsTrackerFactory implements Factory {
  private final Provider reporterProvider;

  public AnalyticsTrackerFactory(Provider reporterProvider) {
    this.reporterProvider = reporterProvider;
  }

  public static AnalyticsTrackerFactory create(Provider reporterProvider) {
    return new AnalyticsTrackerFactory(reporterProvider);
  }

  public static AnalyticsTracker provideAnalyticsTracker(
      DefaultFinancialConnectionsEventReporter reporter) {
    return (AnalyticsTracker) Preconditions.e(DordeVikModule.INSTANCE.provideAnalyticsTracker(reporter));
  }

  @Override
  public AnalyticsTracker get() {
    // The raw Provider returns Object, so this cast throws ClassCastException if the bound value
    // is not a DefaultFinancialConnectionsEventReporter.
    return provideAnalyticsTracker((DefaultFinancialConnectionsEventReporter) reporterProvider.get());
  }
}
