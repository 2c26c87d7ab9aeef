/*
 * Supplies the analytics Logger2 from PaymentSheetModule's companion as a provider. create()
 * returns one shared instance built on first use, and every get() asks the module again, throwing
 * NullPointerException if it returns null.
 */
package app.paymentsheet.di;

import app.logging.Logger2;

import app.challenge.di.Factory;
import dagger.internal.Preconditions;

public final class AnalyticsLoggerFactory implements Factory {
    public AnalyticsLoggerFactory() {
    }

    public static AnalyticsLoggerFactory create() {
        return Holder.instance;
    }

    public static Logger2 provideAnalyticsLogger() {
        return (Logger2) Preconditions.checkNotNullFromProvides(PaymentSheetModule.Companion.provideAnalyticsLogger());
    }

    @Override
    public Logger2 get() {
        return provideAnalyticsLogger();
    }

    private abstract static class Holder {

        static final AnalyticsLoggerFactory instance = new AnalyticsLoggerFactory();
    }
}
