/*
 * Builds a new a_2 on each get() from three providers whose values are cast to c_2, e_2 and
 * Logger2. Nothing is cached here, so each a_2 receives whatever the providers return at call
 * time. create() makes a new factory per call, and newInstance builds the object from values that
 * are already resolved.
 */
package app.selmenix.di;

import app.logging.Logger2;

import com.stripe.android.core.networking.c_2;

import app.challenge.di.Factory;
import dagger.internal.Provider;

public final class SelmeNixEventReporterFactory implements Factory {
    private final Provider networkingProvider;
    private final Provider analyticsRequestProvider;
    private final Provider loggerProvider;

    public SelmeNixEventReporterFactory(Provider networkingProvider, Provider analyticsRequestProvider, Provider loggerProvider) {
        this.networkingProvider = networkingProvider;
        this.analyticsRequestProvider = analyticsRequestProvider;
        this.loggerProvider = loggerProvider;
    }

    public static SelmeNixEventReporterFactory create(Provider networkingProvider, Provider analyticsRequestProvider, Provider loggerProvider) {
        return new SelmeNixEventReporterFactory(networkingProvider, analyticsRequestProvider, loggerProvider);
    }

    public static com.stripe.android.selmenix.analytics.a_2 newInstance(c_2 networking, com.stripe.android.core.networking.e_2 analyticsRequest, Logger2 logger) {
        return new com.stripe.android.selmenix.analytics.a_2(networking, analyticsRequest, logger);
    }

    @Override
    public com.stripe.android.selmenix.analytics.a_2 get() {
        // The providers are read in networking, request, logger order, and a value of the wrong
        // type fails at its cast with ClassCastException.
        return newInstance((c_2) networkingProvider.get(), (com.stripe.android.core.networking.e_2) analyticsRequestProvider.get(), (Logger2) loggerProvider.get());
    }
}
