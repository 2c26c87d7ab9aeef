/*
 * Provides the EventReporter.Mode that PaymentSheetModule's companion chooses. The factory holds
 * no state, so create() shares one instance created on first use through its holder class. get()
 * asks the module for the mode on every call and fails with NullPointerException if none is
 * returned.
 */
package app.paymentsheet.di;

import com.stripe.android.paymentsheet.analytics.EventReporter;

import app.challenge.di.Factory;
import dagger.internal.Preconditions;

public final class EventReporterModeFactory implements Factory {
    public EventReporterModeFactory() {
    }

    public static EventReporterModeFactory create() {
        return Holder.instance;
    }

    public static EventReporter.Mode provideEventReporterMode() {
        return (EventReporter.Mode) Preconditions.checkNotNullFromProvides(PaymentSheetModule.Companion.provideEventReporterMode());
    }

    @Override
    public EventReporter.Mode get() {
        return provideEventReporterMode();
    }

    private abstract static class Holder {

        static final EventReporterModeFactory instance = new EventReporterModeFactory();
    }
}
