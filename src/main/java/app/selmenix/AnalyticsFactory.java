/*
 * Dagger factory that builds a new SheetSession on each get() call. It takes a SheetManager,
 * ConfigSource, SheetService, CustomerSheetEventReporter, ErrorReporter and Logger2 from its six
 * providers and passes them, in that order, to newInstance, which calls the SheetSession
 * constructor. It caches nothing, so whether any dependency is shared between sessions depends on
 * the providers. create is a static alias for the constructor.
 */
package app.selmenix;

import com.stripe.android.customersheet.analytics.CustomerSheetEventReporter;
import com.stripe.android.payments.core.analytics.ErrorReporter;

import dagger.internal.Factory;
import dagger.internal.Provider;

import config.ConfigSource;

import execution.Logger2;

import service.SheetService;

import manager.SheetManager;

public final class AnalyticsFactory implements Factory {
    private final Provider manager;
    private final Provider config;
    private final Provider service;
    private final Provider eventReporter;
    private final Provider errorReporter;
    private final Provider context;

    public AnalyticsFactory(Provider manager, Provider config, Provider service,
                            Provider eventReporter, Provider errorReporter, Provider context) {
        this.manager = manager;
        this.config = config;
        this.service = service;
        this.eventReporter = eventReporter;
        this.errorReporter = errorReporter;
        this.context = context;
    }

    public static AnalyticsFactory create(Provider manager, Provider config, Provider service,
                                          Provider eventReporter, Provider errorReporter, Provider context) {
        return new AnalyticsFactory(manager, config, service, eventReporter, errorReporter, context);
    }

    public static SheetSession newInstance(SheetManager manager, ConfigSource config, SheetService service,
                                  CustomerSheetEventReporter eventReporter, ErrorReporter errorReporter,
                                  Logger2 context) {
        return new SheetSession(manager, config, service, eventReporter, errorReporter, context);
    }

    @Override
    public SheetSession get() {
        // The casts follow constructor order, so each provider must yield the type at its
        // position. For example, if the config provider returned a SheetService, this line would
        // throw ClassCastException before any session is built.
        return newInstance((SheetManager) this.manager.get(), (ConfigSource) this.config.get(), (SheetService) this.service.get(),
                (CustomerSheetEventReporter) this.eventReporter.get(), (ErrorReporter) this.errorReporter.get(),
                (Logger2) this.context.get());
    }
}
