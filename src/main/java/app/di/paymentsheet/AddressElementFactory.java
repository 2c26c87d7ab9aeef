/*
 * Dagger factory for AddressController that leaves construction to an AddressModule instance. It
 * stores the module and nine providers. Each get() resolves every provider and passes the module
 * and the nine values to the static provideAddressController, which calls the module's own
 * provideAddressController and runs the result through Preconditions.e before returning it.
 * Nothing is cached, so every get() asks the module again.
 */
package app.di.paymentsheet;

import android.app.Application;

import com.stripe.android.networking.RequestSurface;
import com.stripe.android.payments.core.analytics.ErrorReporter;

import controller.AddressController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import logging.Logger2;

import marker.EmptyMarker;

import store.Store;

import timing.EventTimeProvider;

import java.util.Locale;

public final class AddressElementFactory implements Factory<AddressController> {
    private final AddressModule module;
    private final Provider<Application> applicationProvider;
    /**
     * Two fields share the type Provider<EventTimeProvider>, so the compiler cannot catch them
     * being swapped. primaryColorProvider must stay first of the pair in every argument list
     * below, and secondaryColorProvider second.
     */
    private final Provider<EventTimeProvider> primaryColorProvider;
    private final Provider<EventTimeProvider> secondaryColorProvider;
    private final Provider<RequestSurface> surfaceProvider;
    private final Provider<EmptyMarker> dispatcherProvider;
    private final Provider<Logger2> analyticsProvider;
    private final Provider<Store> eventProvider;
    private final Provider<Locale> localeProvider;
    private final Provider<ErrorReporter> reporterProvider;

    /**
     * The module is held directly rather than behind a provider, so one AddressModule instance
     * serves every get() call of this factory.
     */
    public AddressElementFactory(AddressModule addressModule, Provider<Application> applicationProvider, Provider<EventTimeProvider> primaryColorProvider, Provider<EventTimeProvider> secondaryColorProvider, Provider<RequestSurface> surfaceProvider, Provider<EmptyMarker> dispatcherProvider, Provider<Logger2> analyticsProvider, Provider<Store> eventProvider, Provider<Locale> localeProvider, Provider<ErrorReporter> reporterProvider) {
        this.module = addressModule;
        this.applicationProvider = applicationProvider;
        this.primaryColorProvider = primaryColorProvider;
        this.secondaryColorProvider = secondaryColorProvider;
        this.surfaceProvider = surfaceProvider;
        this.dispatcherProvider = dispatcherProvider;
        this.analyticsProvider = analyticsProvider;
        this.eventProvider = eventProvider;
        this.localeProvider = localeProvider;
        this.reporterProvider = reporterProvider;
    }

    public static AddressElementFactory create(AddressModule addressModule, Provider<Application> applicationProvider, Provider<EventTimeProvider> primaryColorProvider, Provider<EventTimeProvider> secondaryColorProvider, Provider<RequestSurface> surfaceProvider, Provider<EmptyMarker> dispatcherProvider, Provider<Logger2> analyticsProvider, Provider<Store> eventProvider, Provider<Locale> localeProvider, Provider<ErrorReporter> reporterProvider) {
        return new AddressElementFactory(addressModule, applicationProvider, primaryColorProvider, secondaryColorProvider, surfaceProvider, dispatcherProvider, analyticsProvider, eventProvider, localeProvider, reporterProvider);
    }

    /**
     * The argument order must match the module method's signature exactly: application, the two
     * EventTimeProvider values in the order received, then surface, marker, logger, store, locale
     * and reporter.
     */
    public static AddressController provideAddressController(AddressModule addressModule, Application application, EventTimeProvider eventTimeProvider, EventTimeProvider eventTimeProvider2, RequestSurface requestSurface, EmptyMarker emptyMarker, Logger2 logger2, Store store, Locale locale, ErrorReporter reporter) {
        return (AddressController) Preconditions.e(addressModule.provideAddressController(application, eventTimeProvider, eventTimeProvider2, requestSurface, emptyMarker, logger2, store, locale, reporter));
    }

    @Override
    public AddressController get() {
        // On each call the providers are resolved left to right in field order, before the module
        // method runs.
        return provideAddressController(this.module, this.applicationProvider.get(), this.primaryColorProvider.get(), this.secondaryColorProvider.get(), this.surfaceProvider.get(), this.dispatcherProvider.get(), this.analyticsProvider.get(), this.eventProvider.get(), this.localeProvider.get(), this.reporterProvider.get());
    }
}
