/*
 * Supplies the DurationProvider from PaymentSheetModule's companion as a provider. create() always
 * returns one shared instance built on first use through the holder class. Each get() calls the
 * module again and throws NullPointerException if it yields null.
 */
package app.paymentsheet.di;

import com.stripe.android.core.utils.DurationProvider;

import app.challenge.di.Factory;
import dagger.internal.Preconditions;

public final class DurationProviderFactory implements Factory {
    public DurationProviderFactory() {
    }

    public static DurationProviderFactory create() {
        return Holder.instance;
    }

    public static DurationProvider provideDurationProvider() {
        return (DurationProvider) Preconditions.checkNotNullFromProvides(PaymentSheetModule.Companion.provideDurationProvider());
    }

    @Override
    public DurationProvider get() {
        return provideDurationProvider();
    }

    private abstract static class Holder {

        static final DurationProviderFactory instance = new DurationProviderFactory();
    }
}
