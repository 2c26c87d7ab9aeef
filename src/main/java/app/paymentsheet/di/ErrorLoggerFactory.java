/*
 * Exposes the error Logger2 from PaymentSheetModule's companion as a provider. create() returns a
 * single holder-initialized instance, and get() fetches the logger from the module on every call,
 * rejecting null.
 */
package app.paymentsheet.di;

import app.logging.Logger2;

import app.challenge.di.Factory;
import dagger.internal.Preconditions;

public final class ErrorLoggerFactory implements Factory {
    public ErrorLoggerFactory() {
    }

    public static ErrorLoggerFactory create() {
        return Holder.instance;
    }

    public static Logger2 provideErrorLogger() {
        return (Logger2) Preconditions.checkNotNullFromProvides(PaymentSheetModule.Companion.provideErrorLogger());
    }

    @Override
    public Logger2 get() {
        return provideErrorLogger();
    }

    private abstract static class Holder {

        static final ErrorLoggerFactory instance = new ErrorLoggerFactory();
    }
}
