/*
 * Builds the dependency graph for bank-account collection by hand. factory() returns a FactoryImpl
 * whose create passes each argument through h_2.b and then builds a ComponentImpl with new
 * WorkContextModule, ApiModule and StoreModule instances. The component keeps the arguments in
 * fields and creates its work-context and store providers once, in initialize. It builds
 * everything else on demand. Each getViewModel call makes new create, attach and retrieve use
 * cases, and each of these builds its own a_2 repository, analytics request factory and q_2
 * executor. The store and work context always come from the two providers made in initialize.
 */
package app.di.bankaccount;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.x0_2;

import com.stripe.android.core.networking.q_2;
import com.stripe.android.networking.PaymentAnalyticsRequestFactory;
import com.stripe.android.payments.bankaccount.navigation.CollectBankAccountContract;

import api.ApiModule;
import api.ApiModuleFactory;
import coroutines.WorkContext;
import modules.StoreModule;
import modules.StoreModuleFactory;
import modules.WorkContextModule;
import modules.WorkContextModuleFactory;
import providers.EventTimeProvider;
import state.SharedViewState;
import store.Store;
import usecases.AttachUseCase;
import usecases.CreateUseCase;
import usecases.RetrieveUseCase;

public abstract class CollectBankAccountModule {
    /**
     * Each call returns a new FactoryImpl, which holds no state, so any instance works the same as
     * another.
     */
    public static CollectBankAccountComponent.Factory factory() {
        return new FactoryImpl();
    }

    private static final class FactoryImpl implements CollectBankAccountComponent.Factory {
        @Override
        public CollectBankAccountComponent create(Application application, SharedViewState args,
                x0_2 viewModelStoreOwner, CollectBankAccountContract.a_2 navigator) {
            // Every argument goes through h_2.b before any module is created, so a component is
            // built only after all four calls return.
            dagger.internal.h_2.b(application);
            dagger.internal.h_2.b(args);
            dagger.internal.h_2.b(viewModelStoreOwner);
            dagger.internal.h_2.b(navigator);
            // Each create call makes its own module instances, so two components built this way
            // share no providers.
            return new ComponentImpl(new WorkContextModule(), new ApiModule(), new StoreModule(), application, args,
                    viewModelStoreOwner, navigator);
        }
    }

    private static final class ComponentImpl implements CollectBankAccountComponent {
        /**
         * Set once in initialize, then read by requestExecutor, apiRepository and getViewModel.
         */
        private dagger.internal.i_2 workContextProvider;
        private dagger.internal.i_2 storeProvider;
        private final ComponentImpl componentImpl = this;
        private final CollectBankAccountContract.a_2 navigator;
        private final SharedViewState args;
        private final Application application;
        private final ApiModule apiModule;
        private final x0_2 viewModelStoreOwner;

        /**
         * Like createUseCase and retrieveUseCase, this builds a fresh a_2 repository on every call
         * instead of sharing one.
         */
        private AttachUseCase attachUseCase() {
            return new AttachUseCase(apiRepository());
        }

        /**
         * Resolved again through ContextModule on each call. Both apiRepository and
         * paymentAnalyticsRequestFactory ask for it.
         */
        private Context context() {
            return ContextModule.provideContext(application);
        }

        private CreateUseCase createUseCase() {
            return new CreateUseCase(apiRepository());
        }

        /**
         * Takes the store and work context from the two providers made in initialize. One executor
         * is made for each repository.
         */
        private q_2 requestExecutor() {
            return new q_2((Store) storeProvider.get(), (WorkContext) workContextProvider.get());
        }

        // Scoped providers are built once per component.
        private void initialize(WorkContextModule workContextModule, ApiModule apiModule, StoreModule storeModule,
                Application application, SharedViewState args, x0_2 viewModelStoreOwner,
                CollectBankAccountContract.a_2 navigator) {
            // The constructor calls this, so both providers are set before any method that reads
            // them can run.
            workContextProvider = dagger.internal.d_2.c(WorkContextModuleFactory.create(workContextModule));
            // The store provider is built from the store module and the BooleanFactory instance,
            // whose get reads the flag from BuildFlavor.
            storeProvider = dagger.internal.d_2.c(StoreModuleFactory.create(storeModule, BooleanFactory.create()));
        }

        /**
         * Rebuilt from the navigator on every call, so apiRepository and
         * paymentAnalyticsRequestFactory each get their own.
         */
        private EventTimeProvider eventTimeProvider() {
            return BankAccountModule.provideNavigator(navigator);
        }

        /**
         * Made once for each repository, from a context, an event-time provider and the set from
         * EmptySetModule.
         */
        private PaymentAnalyticsRequestFactory paymentAnalyticsRequestFactory() {
            return new PaymentAnalyticsRequestFactory(context(), eventTimeProvider(), EmptySetModule.provideSet());
        }

        private RetrieveUseCase retrieveUseCase() {
            return new RetrieveUseCase(apiRepository());
        }

        /**
         * The a_2 constructor takes its arguments in this order: context, event-time provider,
         * ApiModule value, work context, EmptySetModule set, analytics factory, executor, store.
         * The work context and store come from the same providers that requestExecutor reads.
         */
        private com.stripe.android.networking.a_2 apiRepository() {
            return new com.stripe.android.networking.a_2(context(), eventTimeProvider(), ApiModuleFactory.provide(apiModule),
                    (WorkContext) workContextProvider.get(), EmptySetModule.provideSet(), paymentAnalyticsRequestFactory(),
                    requestExecutor(), (Store) storeProvider.get());
        }

        @Override
        public com.stripe.android.payments.bankaccount.ui.b_2 getViewModel() {
            // Builds a new b_2 on every call, with three new use cases. Only the navigator, args
            // and view-model store owner given to create are reused across calls, together with
            // whatever the store provider returns.
            return new com.stripe.android.payments.bankaccount.ui.b_2(navigator, args, createUseCase(), attachUseCase(),
                    retrieveUseCase(), viewModelStoreOwner, (Store) storeProvider.get());
        }

        private ComponentImpl(WorkContextModule workContextModule, ApiModule apiModule, StoreModule storeModule,
                Application application, SharedViewState args, x0_2 viewModelStoreOwner,
                CollectBankAccountContract.a_2 navigator) {
            this.navigator = navigator;
            this.args = args;
            this.application = application;
            this.apiModule = apiModule;
            this.viewModelStoreOwner = viewModelStoreOwner;
            // Runs after the fields are assigned, although initialize works only from its own
            // parameters.
            initialize(workContextModule, apiModule, storeModule, application, args, viewModelStoreOwner, navigator);
        }
    }
}
