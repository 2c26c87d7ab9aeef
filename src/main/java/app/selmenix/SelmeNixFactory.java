/*
 * Dagger factory that assembles an h_2 from fourteen dependencies. get() calls each provider once,
 * casts the result to the matching parameter type and hands all fourteen to newInstance, which
 * forwards them in the same order to the h_2 constructor. Nothing is cached here, so each get()
 * builds a new h_2, and any sharing of dependencies is up to the providers. create is a static
 * alias for the constructor and keeps the same argument order.
 */
package app.selmenix;

import android.app.Application;

import androidx.lifecycle.x0_2;

import com.stripe.android.customersheet.CustomerSheetIntegration$Type;
import com.stripe.android.customersheet.analytics.CustomerSheetEventReporter;
import com.stripe.android.customersheet.h_2;
import com.stripe.android.paymentelement.confirmation.ConfirmationHandler;
import com.stripe.android.payments.core.analytics.ErrorReporter;
import com.stripe.android.paymentsheet.model.PaymentSelection;

import dagger.internal.Factory;
import dagger.internal.Provider;

import storage.Store;

import java.util.Set;

import repository.SheetRepository;

import execution.Logger2;

import resolution.SheetResolver;

public final class SelmeNixFactory implements Factory {
    private final Provider application;
    private final Provider selection;
    private final Provider config;
    private final Provider type;
    private final Provider dataSource;
    private final Provider eventReporter;
    private final Provider context;
    private final Provider repository;
    /**
     * This provider's value is cast to a raw Set, so the types of its elements are never checked
     * in this class.
     */
    private final Provider methods;
    private final Provider confirmationHandler;
    private final Provider handler;
    private final Provider errorReporter;
    private final Provider viewModelStore;
    private final Provider resolver;

    public SelmeNixFactory(Provider application, Provider selection, Provider config,
                                Provider type, Provider dataSource, Provider eventReporter,
                                Provider context, Provider repository, Provider methods,
                                Provider confirmationHandler, Provider handler, Provider errorReporter,
                                Provider viewModelStore, Provider resolver) {
        // Each field holds the provider for one newInstance parameter, in the same order. Only the
        // order of the constructor arguments binds a provider to its parameter, because every
        // argument has the same Provider type and the compiler cannot catch a swap.
        this.application = application;
        this.selection = selection;
        this.config = config;
        this.type = type;
        this.dataSource = dataSource;
        this.eventReporter = eventReporter;
        this.context = context;
        this.repository = repository;
        this.methods = methods;
        this.confirmationHandler = confirmationHandler;
        this.handler = handler;
        this.errorReporter = errorReporter;
        this.viewModelStore = viewModelStore;
        this.resolver = resolver;
    }

    public static SelmeNixFactory create(Provider application, Provider selection, Provider config,
                                              Provider type, Provider dataSource, Provider eventReporter,
                                              Provider context, Provider repository, Provider methods,
                                              Provider confirmationHandler, Provider handler, Provider errorReporter,
                                              Provider viewModelStore, Provider resolver) {
        return new SelmeNixFactory(application, selection, config, type, dataSource, eventReporter,
                context, repository, methods, confirmationHandler, handler, errorReporter, viewModelStore, resolver);
    }

    /**
     * Arguments pass straight to the h_2 constructor in the same order. Parameters whose types
     * match, or that are raw like Set, would still compile if swapped, so any change in order must
     * be mirrored here by hand.
     */
    public static h_2 newInstance(Application application, PaymentSelection selection, SheetConfiguration config,
                                  CustomerSheetIntegration$Type type, Store dataSource,
                                  CustomerSheetEventReporter eventReporter, Logger2 context,
                                  SheetRepository repository, Set methods, ConfirmationHandler.b_2 confirmationHandler,
                                  ActionHandler handler, ErrorReporter errorReporter,
                                  x0_2 viewModelStore, SheetResolver resolver) {
        return new h_2(application, selection, config, type, dataSource, eventReporter, context,
                repository, methods, confirmationHandler, handler, errorReporter, viewModelStore, resolver);
    }

    @Override
    public h_2 get() {
        // Each provider pairs with one type: application gives Application, selection gives
        // PaymentSelection, config gives SheetConfiguration, type gives
        // CustomerSheetIntegration$Type, dataSource gives Store, eventReporter gives
        // CustomerSheetEventReporter, context gives Logger2, repository gives SheetRepository,
        // methods gives Set, confirmationHandler gives ConfirmationHandler.b_2, handler gives
        // ActionHandler, errorReporter gives ErrorReporter, viewModelStore gives x0_2 and resolver
        // gives SheetResolver. A provider that yields any other type makes get() throw
        // ClassCastException.
        return newInstance((Application) this.application.get(),
                (PaymentSelection) this.selection.get(), (SheetConfiguration) this.config.get(),
                (CustomerSheetIntegration$Type) this.type.get(), (Store) this.dataSource.get(),
                (CustomerSheetEventReporter) this.eventReporter.get(), (Logger2) this.context.get(),
                (SheetRepository) this.repository.get(), (Set) this.methods.get(),
                (ConfirmationHandler.b_2) this.confirmationHandler.get(), (ActionHandler) this.handler.get(),
                (ErrorReporter) this.errorReporter.get(), (x0_2) this.viewModelStore.get(),
                (SheetResolver) this.resolver.get());
    }
}
