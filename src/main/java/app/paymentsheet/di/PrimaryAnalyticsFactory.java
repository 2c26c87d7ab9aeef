/*
 * Supplies the primary EventTimeProvider through PaymentSheetModule's companion. Each instance
 * stores one source provider and forwards it on every get(), so the module decides when the source
 * is read. A null result from the module raises NullPointerException. create() builds a new
 * factory on each call.
 */
package app.paymentsheet.di;

import app.timing.EventTimeProvider;

import app.challenge.di.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class PrimaryAnalyticsFactory implements Factory {
    private final Provider sourceProvider;

    public PrimaryAnalyticsFactory(Provider sourceProvider) {
        this.sourceProvider = sourceProvider;
    }

    public static PrimaryAnalyticsFactory create(Provider sourceProvider) {
        return new PrimaryAnalyticsFactory(sourceProvider);
    }

    public static EventTimeProvider providePrimaryAnalytics(javax.inject.Provider source) {
        return (EventTimeProvider) Preconditions.checkNotNullFromProvides(PaymentSheetModule.Companion.providePrimaryAnalytics(source));
    }

    // The provider itself is handed to the module, not its current value.
    @Override
    public EventTimeProvider get() {
        return providePrimaryAnalytics(sourceProvider);
    }
}
