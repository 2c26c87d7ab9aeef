/*
 * Supplies an EventReporter.Mode taken from PaymentOptionModule.provideMode and passed through
 * Preconditions.e. The module is its only input, so no providers are involved.
 */
package app.di.paymentsheet;

import com.stripe.android.paymentsheet.analytics.EventReporter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EventReporterModeFactory implements Factory<EventReporter.Mode> {
    private final PaymentOptionModule module;

    public EventReporterModeFactory(PaymentOptionModule paymentOptionModule) {
        this.module = paymentOptionModule;
    }

    public static EventReporterModeFactory create(PaymentOptionModule paymentOptionModule) {
        return new EventReporterModeFactory(paymentOptionModule);
    }

    public static EventReporter.Mode provideMode(PaymentOptionModule paymentOptionModule) {
        return (EventReporter.Mode) Preconditions.e(paymentOptionModule.provideMode());
    }

    @Override
    public EventReporter.Mode get() {
        // Each call asks the module again rather than storing the first Mode returned.
        return provideMode(this.module);
    }
}
