/*
 * Builds the object graph for the payment option screen. A factory takes the application, a
 * view-model store owner and the contract arguments, creates new module instances, and builds one
 * component. That component's constructor stores the inputs, then wires dozens of provider fields
 * in two ordered passes. Its a() resolves those providers into one l_2 object. Two nested
 * subcomponent kinds, created on demand through anonymous providers, read the parent's provider
 * fields instead of holding their own copies.
 */
package app.di.paymentsheet;

import android.app.Application;
import android.content.Context;

import bd.g_2;

import com.stripe.android.networking.PaymentAnalyticsRequestFactory;
import com.stripe.android.paymentsheet.PaymentOptionContract;
import com.stripe.android.paymentsheet.analytics.EventReporter;

import java.util.Set;

public abstract class PaymentSheetComponents {
    /**
     * Returns a new factory on each call; the factory has no fields, and all per-graph state lives
     * in the component it creates.
     */
    public static c0_2.a_2 paymentSheetComponentFactory() {
        return new ComponentFactory();
    }

    private static final class ComponentFactory implements c0_2.a_2 {
        /**
         * Passes each of the three caller inputs through dagger.internal.h_2.b before building. It
         * creates new bd.f_2, d0_2, k9.d_2 and k9.a_2 modules per call, so two components made
         * this way share no module instances.
         */
        @Override
        public c0_2 a(Application application, androidx.lifecycle.x0_2 viewModelStoreOwner, PaymentOptionContract.a_2 args) {
            dagger.internal.h_2.b(application);
            dagger.internal.h_2.b(viewModelStoreOwner);
            dagger.internal.h_2.b(args);
            return new PaymentSheetComponentImpl(new bd.f_2(), new d0_2(), new k9.d_2(), new k9.a_2(), application, viewModelStoreOwner, args);
        }
    }

    /**
     * Root component. Five raw inputs are kept as final fields for the helper methods that build
     * objects directly; every other binding is a provider field filled by the two initialize
     * methods.
     */
    private static final class PaymentSheetComponentImpl implements c0_2 {
        /**
         * Field initializers run before the constructor body, so self is already set when the
         * anonymous providers in the initialize methods capture it. Inside those anonymous
         * classes, plain this would name the provider, not the component.
         */
        private final PaymentSheetComponentImpl self = this;

        private dagger.internal.i_2 analyticsContextProvider;

        private dagger.internal.i_2 analyticsEventReporterProvider;

        private dagger.internal.i_2 analyticsFactoryProvider;

        /**
         * Assigned only in initializeAnalyticsBindings, but handed unresolved to every d9.b_2 that
         * createStripeCardFactory builds.
         */
        private dagger.internal.i_2 analyticsRequestExecutorProvider;

        private dagger.internal.i_2 analyticsRequestFactoryProvider;

        private dagger.internal.i_2 analyticsRequestProvider;

        private dagger.internal.i_2 apiRequestExecutorProvider;

        private final Application application;

        private dagger.internal.i_2 applicationProvider;

        private dagger.internal.i_2 argsProvider;

        private final bd.f_2 bdModule;

        private dagger.internal.i_2 bdModuleFactory;

        private dagger.internal.i_2 contextProvider;

        private dagger.internal.i_2 customerProvider;

        private final d0_2 module;

        private dagger.internal.i_2 eventReporterFactory;

        private dagger.internal.i_2 eventReporterModeProvider;

        private dagger.internal.i_2 eventTrackerProvider;

        private dagger.internal.i_2 fatSecretApiProvider;

        private dagger.internal.i_2 fitExporterProvider;

        private dagger.internal.i_2 flowControllerProvider;

        private dagger.internal.i_2 interactorSubcomponentFactoryProvider;

        private dagger.internal.i_2 linkAccountProvider;

        private dagger.internal.i_2 linkConfigurationProvider;

        private dagger.internal.i_2 linkGateProvider;

        private dagger.internal.i_2 linkInteractorFactory;

        private dagger.internal.i_2 linkInteractorFactoryProvider;

        private dagger.internal.i_2 linkInteractorProvider;

        private dagger.internal.i_2 linkSessionManagerProvider;

        private dagger.internal.i_2 linkStateProvider;

        private dagger.internal.i_2 loggerProvider;

        private dagger.internal.i_2 networkingRequestExecutorProvider;

        private dagger.internal.i_2 paymentAnalyticsConfigProvider;

        private dagger.internal.i_2 paymentConfigProvider;

        private dagger.internal.i_2 paymentMethodMetadataProvider;

        private dagger.internal.i_2 paymentMethodProvider;

        private final PaymentOptionContract.a_2 args;

        private dagger.internal.i_2 paymentOptionTagProvider;

        private dagger.internal.i_2 paymentSheetViewModelFactory;

        private dagger.internal.i_2 paymentSheetViewModelProvider;

        private dagger.internal.i_2 paymentStatusProvider;

        private dagger.internal.i_2 repositoryProvider;

        private dagger.internal.i_2 savedStateHandle;

        private dagger.internal.i_2 scopedSubcomponentFactoryProvider;

        private dagger.internal.i_2 sessionProvider;

        private dagger.internal.i_2 setOptionProvider;

        private dagger.internal.i_2 stateProvider;

        private dagger.internal.i_2 stripeCardFactoryProvider;

        private dagger.internal.i_2 viewModelProvider;

        private final androidx.lifecycle.x0_2 viewModelStoreOwner;

        /**
         * Builds the context from the stored module and application on each call instead of going
         * through contextProvider, so every helper that calls this makes its own f0_2.c call.
         */
        private Context provideContext() {
            return f0_2.c(module, application);
        }

        /**
         * Creates a new executor per call, resolving customerProvider and loggerProvider at that
         * moment.
         */
        private com.stripe.android.core.networking.q_2 createNetworkingRequestExecutor() {
            return new com.stripe.android.core.networking.q_2((g9.d_2)customerProvider.get(), (mh.h_2)loggerProvider.get());
        }

        /**
         * Combines a fresh context, the header set, the bd module's value and a new networking
         * executor; a() calls this once for each l_2 it returns.
         */
        private q8.m_2 createPaymentRequestFactory() {
            return new q8.m_2(provideContext(), getAnalyticsHeaders(), g_2.c(bdModule), createNetworkingRequestExecutor());
        }

        /**
         * Gets its own analytics request factory, but passes analyticsRequestExecutorProvider and
         * stripeCardFactoryProvider as providers, so d9.b_2 receives them unresolved.
         */
        private d9.b_2 createStripeCardFactory() {
            return new d9.b_2(createAnalyticsRequestFactory(), analyticsRequestExecutorProvider, stripeCardFactoryProvider);
        }

        /**
         * First wiring pass. Nested assignments run innermost first, so one expression can store
         * several fields before the outer call uses them. Statement order follows dependencies:
         * each provider is assigned before any later line reads it, and
         * initializeAnalyticsBindings relies on fields set here.
         */
        private final void initializeCoreBindings(bd.f_2 bdModuleParam, d0_2 moduleParam, k9.d_2 analyticsModuleParam, k9.a_2 networkModuleParam, Application applicationParam, androidx.lifecycle.x0_2 viewModelStoreOwnerParam, PaymentOptionContract.a_2 argsParam) {
            // savedStateHandle is assigned inside the argument list from the view-model store
            // owner, and viewModelProvider wraps the t0_2 binding built on it.
            this.viewModelProvider = dagger.internal.d_2.c(t0_2.a(this.savedStateHandle = dagger.internal.f_2.a(viewModelStoreOwnerParam)));
            // Each request yields a new factory bound to this component.
            this.interactorSubcomponentFactoryProvider = new dagger.internal.i_2() {
                @Override
                public fc.c_2.a_2 get() {
                    return new PaymentSheetComponents.InteractorSubcomponentFactoryImpl(self);
                }
            };
            // argsProvider is first assigned here; the setOptionProvider line below reads it, so
            // this line must stay ahead of that one.
            this.paymentOptionTagProvider = e0_2.a(moduleParam, this.argsProvider = dagger.internal.f_2.a(argsParam));
            // The assignment stores the provider in bdModuleFactory and also yields it, cast to
            // g_2, for the link configuration binding on the next line.
            g_2 bdFactory = (g_2) (this.bdModuleFactory = g_2.a(bdModuleParam));
            this.linkConfigurationProvider = zb.x_2.a(this.paymentOptionTagProvider, bdFactory);
            // Evaluated inside out: applicationProvider, then contextProvider, then
            // analyticsContextProvider are stored before paymentAnalyticsConfigProvider is built
            // from the last of them.
            this.paymentAnalyticsConfigProvider = p0_2.a(this.analyticsContextProvider = o0_2.a(this.contextProvider = f0_2.a(moduleParam, this.applicationProvider = dagger.internal.f_2.a(applicationParam))));
            // loggerProvider must exist before the networking executor binding below and every
            // later logger consumer.
            this.loggerProvider = dagger.internal.d_2.c(k9.f_2.a(analyticsModuleParam));
            i0_2 setOptionFactory = (i0_2) (this.setOptionProvider = i0_2.a(moduleParam, this.argsProvider));
            this.analyticsRequestFactoryProvider = bd.e_2.a(this.contextProvider, this.paymentAnalyticsConfigProvider, setOptionFactory);
            // Builds three bindings in one expression: stateProvider first, then customerProvider
            // from the network module and that state, then networkingRequestExecutorProvider from
            // the customer and logger providers.
            com.stripe.android.core.networking.r_2 networkingRequestExecutorFactory = (com.stripe.android.core.networking.r_2) (this.networkingRequestExecutorProvider = com.stripe.android.core.networking.r_2.a(this.customerProvider = dagger.internal.d_2.c(k9.c_2.a(networkModuleParam, this.stateProvider = dagger.internal.d_2.c(n0_2.a()))), this.loggerProvider));
            // The repository reads eight earlier providers, including the analytics request
            // factory and networking executor assigned just above, so it cannot move higher.
            this.repositoryProvider = bd.g0_2.a(this.contextProvider, this.paymentAnalyticsConfigProvider, this.bdModuleFactory, this.loggerProvider, this.setOptionProvider, this.analyticsRequestFactoryProvider, networkingRequestExecutorFactory, this.customerProvider);
            be.g_2 paymentConfigFactory = (be.g_2) (this.paymentConfigProvider = be.g_2.a(this.networkingRequestExecutorProvider, this.analyticsRequestFactoryProvider));
            zb.i0_2 linkAccountFactory = (zb.i0_2) (this.linkAccountProvider = zb.i0_2.a(this.repositoryProvider, paymentConfigFactory));
            this.linkInteractorFactoryProvider = zb.f_2.a(this.linkConfigurationProvider, linkAccountFactory, ec.c_2.a());
            this.paymentMethodProvider = dagger.internal.d_2.c(ac.n_2.a(this.contextProvider));
            // Depends on four providers set earlier in this pass, including the anonymous
            // interactor factory provider and linkInteractorFactoryProvider.
            this.linkGateProvider = dagger.internal.d_2.c(zb.p_2.a(this.interactorSubcomponentFactoryProvider, this.paymentOptionTagProvider, this.linkInteractorFactoryProvider, this.paymentMethodProvider));
            this.eventReporterModeProvider = dagger.internal.d_2.c(g0_2.a(moduleParam));
            // Set here because the event reporter in the second pass reads it.
            this.apiRequestExecutorProvider = ee.e0_2.a(this.contextProvider, this.loggerProvider, this.customerProvider);
        }

        /**
         * Second wiring pass. It reads paymentOptionTagProvider, contextProvider, argsProvider,
         * eventReporterModeProvider, apiRequestExecutorProvider and others from the first pass, so
         * swapping the two calls in the constructor would hand null providers to these bindings.
         */
        private final void initializeAnalyticsBindings(bd.f_2 bdModuleParam, d0_2 moduleParam, k9.d_2 analyticsModuleParam, k9.a_2 networkModuleParam, Application applicationParam, androidx.lifecycle.x0_2 viewModelStoreOwnerParam, PaymentOptionContract.a_2 argsParam) {
            this.fitExporterProvider = dagger.internal.d_2.c(m0_2.a());
            this.analyticsRequestProvider = r0_2.a(this.paymentOptionTagProvider);
            this.analyticsFactoryProvider = q9.j_2.a(this.contextProvider);
            h0_2 paymentMethodMetadataFactory = (h0_2) (this.paymentMethodMetadataProvider = h0_2.a(moduleParam, this.argsProvider));
            // Ten providers feed the event reporter. eventReporterFactory keeps the bare factory,
            // while analyticsEventReporterProvider holds the wrapped form that a() reads.
            this.analyticsEventReporterProvider = dagger.internal.d_2.c(this.eventReporterFactory = com.stripe.android.paymentsheet.analytics.b_2.a(this.contextProvider, this.eventReporterModeProvider, this.networkingRequestExecutorProvider, this.apiRequestExecutorProvider, this.analyticsRequestFactoryProvider, this.fitExporterProvider, this.analyticsRequestProvider, this.loggerProvider, this.analyticsFactoryProvider, paymentMethodMetadataFactory));
            this.linkStateProvider = dagger.internal.d_2.c(ze.b_2.a(this.repositoryProvider, this.analyticsContextProvider, this.customerProvider, this.paymentConfigProvider, this.loggerProvider, this.setOptionProvider));
            // Innermost first: scopedSubcomponentFactoryProvider is created, then
            // linkSessionManagerProvider is built on it, then flowControllerProvider on that. The
            // anonymous provider returns a new ScopedSubcomponentFactoryImpl on every get().
            this.flowControllerProvider = dagger.internal.d_2.c(he.x_2.a(this.linkSessionManagerProvider = dagger.internal.d_2.c(zb.f0_2.a(this.scopedSubcomponentFactoryProvider = new dagger.internal.i_2() {
                @Override
                public fc.f_2.a_2 get() {
                    return new PaymentSheetComponents.ScopedSubcomponentFactoryImpl(self);
                }
            }))));
            // fatSecretApiProvider is set here and read again by the view-model binding near the
            // end of this pass.
            q0_2 fatSecretApiFactory = (q0_2) (this.fatSecretApiProvider = q0_2.a(this.analyticsContextProvider));
            this.analyticsRequestExecutorProvider = com.stripe.android.core.networking.n_2.a(this.paymentAnalyticsConfigProvider, fatSecretApiFactory);
            this.stripeCardFactoryProvider = d9.p_2.a(this.paymentOptionTagProvider);
            // linkInteractorProvider is also read directly by both subcomponent kinds through
            // their parent reference.
            this.linkInteractorProvider = dagger.internal.d_2.c(this.linkInteractorFactory = bc.c_2.a(this.networkingRequestExecutorProvider, this.analyticsRequestFactoryProvider, this.paymentConfigProvider, this.loggerProvider, this.customerProvider, this.fitExporterProvider));
            this.eventTrackerProvider = dagger.internal.d_2.c(fc.e_2.a(this.customerProvider, this.loggerProvider));
            this.sessionProvider = dagger.internal.d_2.c(k9.b_2.a(networkModuleParam));
            // Needs fatSecretApiProvider, eventTrackerProvider and sessionProvider from the lines
            // above, so it must come after them.
            this.paymentSheetViewModelProvider = dagger.internal.d_2.c(this.paymentSheetViewModelFactory = hc.b_2.a(this.applicationProvider, this.bdModuleFactory, this.paymentAnalyticsConfigProvider, this.fatSecretApiProvider, this.repositoryProvider, this.eventTrackerProvider, this.loggerProvider, this.sessionProvider, this.paymentConfigProvider));
            // Left unwrapped; the scoped subcomponent reads it straight from this field.
            this.paymentStatusProvider = fc.f0_2.a(this.applicationProvider);
        }

        /**
         * Hands the provider itself, not a resolved value, to p0_2.c.
         */
        private wh.a_2 getPaymentAnalyticsConfig() {
            return p0_2.c(analyticsContextProvider);
        }

        /**
         * Recomputed from the stored module and args on every call; the raw Set carries no element
         * type.
         */
        private Set getAnalyticsHeaders() {
            return i0_2.c(module, args);
        }

        /**
         * Each call builds a new PaymentAnalyticsRequestFactory from a fresh context, config and
         * header set.
         */
        private PaymentAnalyticsRequestFactory createPaymentAnalyticsRequestFactory() {
            return new PaymentAnalyticsRequestFactory(provideContext(), getPaymentAnalyticsConfig(), getAnalyticsHeaders());
        }

        /**
         * Pairs a new networking executor with a new analytics request factory, so no two callers
         * share either.
         */
        private com.stripe.android.payments.core.analytics.c_2 createAnalyticsRequestFactory() {
            return new com.stripe.android.payments.core.analytics.c_2(createNetworkingRequestExecutor(), createPaymentAnalyticsRequestFactory());
        }

        /**
         * One call creates three separate c_2 instances: one here directly, one inside
         * createAnalyticsReporter and one inside createStripeCardFactory. Each has its own
         * executor and PaymentAnalyticsRequestFactory.
         */
        private d9.l_2 createEventTracker() {
            return d9.q_2.c(new d9.d_2(), createAnalyticsReporter(), new d9.i_2(), createAnalyticsRequestFactory(), createStripeCardFactory());
        }

        /**
         * Builds its own d9.d_2 and d9.i_2, separate from the ones createEventTracker creates.
         */
        private d9.m_2 createAnalyticsReporter() {
            return d9.r_2.c(new d9.d_2(), new d9.i_2(), createAnalyticsRequestFactory(), provideContext(), (mh.h_2)loggerProvider.get());
        }

        /**
         * Resolves seven providers and adds a new ec.a_2.a_3, a fresh payment request factory and
         * a fresh event tracker on each call.
         */
        @Override
        public com.stripe.android.paymentsheet.l_2 a() {
            return new com.stripe.android.paymentsheet.l_2(args, (ac.f_2)viewModelProvider.get(), new ec.a_2.a_3(), (com.stripe.android.link.g_2)linkGateProvider.get(), (EventReporter)analyticsEventReporterProvider.get(), (ze.c_2)linkStateProvider.get(), (mh.h_2)loggerProvider.get(), viewModelStoreOwner, (he.w_2)flowControllerProvider.get(), createPaymentRequestFactory(), createEventTracker(), (EventReporter.Mode)eventReporterModeProvider.get());
        }

        /**
         * Stores the raw inputs first, since the helper methods read them, then runs the two
         * wiring passes in fixed order; the second pass reads fields the first one sets.
         */
        private PaymentSheetComponentImpl(bd.f_2 bdModuleParam, d0_2 moduleParam, k9.d_2 analyticsModuleParam, k9.a_2 networkModuleParam, Application applicationParam, androidx.lifecycle.x0_2 viewModelStoreOwnerParam, PaymentOptionContract.a_2 argsParam) {
            this.args = argsParam;
            this.viewModelStoreOwner = viewModelStoreOwnerParam;
            this.module = moduleParam;
            this.application = applicationParam;
            this.bdModule = bdModuleParam;
            this.initializeCoreBindings(bdModuleParam, moduleParam, analyticsModuleParam, networkModuleParam, applicationParam, viewModelStoreOwnerParam, argsParam);
            this.initializeAnalyticsBindings(bdModuleParam, moduleParam, analyticsModuleParam, networkModuleParam, applicationParam, viewModelStoreOwnerParam, argsParam);
        }
    }

    /**
     * Built once per zb.k_2 argument. Its own provider fields belong to that instance, while
     * bindings taken from paymentSheetComponentImpl are the parent's and are shared with every
     * sibling.
     */
    private static final class ScopedSubcomponentImpl extends fc.f_2 {
        private final PaymentSheetComponentImpl paymentSheetComponentImpl;

        private final ScopedSubcomponentImpl self = this;

        /**
         * Returned as-is by a(), without going through linkAccountManagerProvider.
         */
        private final zb.k_2 linkAccountManager;

        private mc.h_2 componentRegistry;

        private dagger.internal.i_2 componentRegistryProvider;

        private dagger.internal.i_2 customerRepository;

        private dagger.internal.i_2 customerRepositoryProvider;

        private dagger.internal.i_2 elementsFeaturesFactory;

        private dagger.internal.i_2 elementsFeaturesProvider;

        private dagger.internal.i_2 linkAccountManagerProvider;

        private dagger.internal.i_2 linkSessionManager;

        private dagger.internal.i_2 linkSessionManagerProvider;

        private dagger.internal.i_2 paymentMethodRepository;

        private dagger.internal.i_2 paymentMethodRepositoryProvider;

        private dagger.internal.i_2 stateHolder;

        /**
         * Order matters. linkAccountManagerProvider and elementsFeaturesProvider come first; the
         * session manager needs them plus stateHolder; the customer repository needs the session
         * manager; the payment method repository and the registry both need the customer
         * repository.
         */
        private void initializeScopedBindings(zb.k_2 linkAccountManagerParam) {
            this.elementsFeaturesProvider = dagger.internal.d_2.c(this.elementsFeaturesFactory = ec.b_2.a(this.linkAccountManagerProvider = dagger.internal.f_2.a(linkAccountManagerParam)));
            // stateHolder stays unwrapped and is built from the parent's applicationProvider.
            this.stateHolder = a9.b_2.a(this.paymentSheetComponentImpl.applicationProvider);
            this.linkSessionManagerProvider = dagger.internal.d_2.c(this.linkSessionManager = ac.e_2.a(this.elementsFeaturesProvider, this.paymentSheetComponentImpl.paymentSheetViewModelProvider, this.paymentSheetComponentImpl.paymentStatusProvider, this.paymentSheetComponentImpl.paymentConfigProvider, this.linkAccountManagerProvider, this.stateHolder));
            this.customerRepositoryProvider = dagger.internal.d_2.c(this.customerRepository = ac.c_2.a(this.paymentSheetComponentImpl.viewModelProvider, this.linkAccountManagerProvider, this.paymentSheetComponentImpl.paymentSheetViewModelProvider, this.paymentSheetComponentImpl.linkInteractorProvider, this.paymentSheetComponentImpl.paymentConfigProvider, fc.l_2.a(), this.linkSessionManagerProvider));
            this.paymentMethodRepositoryProvider = dagger.internal.d_2.c(this.paymentMethodRepository = cc.b_2.a(this.elementsFeaturesProvider, this.paymentSheetComponentImpl.paymentStatusProvider, this.customerRepositoryProvider, this.linkAccountManagerProvider, this.paymentSheetComponentImpl.paymentConfigProvider, this.paymentSheetComponentImpl.loggerProvider));
            // Unlike the other bindings here, the registry provider comes from fc.h_2.b rather
            // than dagger.internal.d_2.c.
            this.componentRegistryProvider = fc.h_2.b(this.componentRegistry = mc.h_2.a(this.linkAccountManagerProvider, this.customerRepositoryProvider, this.paymentSheetComponentImpl.linkInteractorProvider, this.paymentSheetComponentImpl.customerProvider));
        }

        @Override
        public zb.k_2 a() {
            return linkAccountManager;
        }

        @Override
        public fc.g_2 b() {
            // Each accessor resolves its provider at call time and casts the raw i_2 result to the
            // interface's return type.
            return (fc.g_2)componentRegistryProvider.get();
        }

        @Override
        public ac.g_2 c() {
            return (ac.g_2)customerRepositoryProvider.get();
        }

        @Override
        public cc.c_2 d() {
            return (cc.c_2)paymentMethodRepositoryProvider.get();
        }

        @Override
        public ec.d_2 e() {
            return (ec.d_2)elementsFeaturesProvider.get();
        }

        /**
         * Both fields are set before initializeScopedBindings runs, because that method reads
         * paymentSheetComponentImpl's providers.
         */
        private ScopedSubcomponentImpl(PaymentSheetComponentImpl paymentSheetComponentImplParam, zb.k_2 linkAccountManagerParam) {
            this.paymentSheetComponentImpl = paymentSheetComponentImplParam;
            this.linkAccountManager = linkAccountManagerParam;
            initializeScopedBindings(linkAccountManagerParam);
        }
    }

    /**
     * A new instance comes from the parent's anonymous provider, and create() returns a new
     * InteractorSubcomponentImpl on each call, so interactor bindings are never shared between
     * calls.
     */
    private static final class InteractorSubcomponentFactoryImpl implements fc.c_2.a_2 {
        private final PaymentSheetComponentImpl paymentSheetComponentImpl;

        @Override
        public fc.c_2 create() {
            return new InteractorSubcomponentImpl(paymentSheetComponentImpl);
        }

        private InteractorSubcomponentFactoryImpl(PaymentSheetComponentImpl paymentSheetComponentImplParam) {
            this.paymentSheetComponentImpl = paymentSheetComponentImplParam;
        }
    }

    private static final class ScopedSubcomponentFactoryImpl implements fc.f_2.a_2 {
        private final PaymentSheetComponentImpl paymentSheetComponentImpl;

        /**
         * Each call builds a new scoped subcomponent for the given zb.k_2, so distinct account
         * managers get distinct scoped graphs.
         */
        @Override
        public fc.f_2 a(zb.k_2 linkAccountManagerParam) {
            dagger.internal.h_2.b(linkAccountManagerParam);
            return new ScopedSubcomponentImpl(paymentSheetComponentImpl, linkAccountManagerParam);
        }

        private ScopedSubcomponentFactoryImpl(PaymentSheetComponentImpl paymentSheetComponentImplParam) {
            this.paymentSheetComponentImpl = paymentSheetComponentImplParam;
        }
    }

    /**
     * Holds one wrapped interactor binding built on the parent's linkInteractorProvider; a()
     * resolves it.
     */
    private static final class InteractorSubcomponentImpl implements fc.c_2 {
        private final PaymentSheetComponentImpl paymentSheetComponentImpl;

        private final InteractorSubcomponentImpl self = this;

        private dagger.internal.i_2 interactorFactory;

        private dagger.internal.i_2 interactorProvider;

        private void initializeInteractorBindings() {
            this.interactorProvider = dagger.internal.d_2.c(this.interactorFactory = bc.b_2.a(this.paymentSheetComponentImpl.linkInteractorProvider));
        }

        @Override
        public bc.d_2 a() {
            return (bc.d_2)interactorProvider.get();
        }

        /**
         * The parent reference is stored first because initializeInteractorBindings reads its
         * linkInteractorProvider.
         */
        private InteractorSubcomponentImpl(PaymentSheetComponentImpl paymentSheetComponentImplParam) {
            this.paymentSheetComponentImpl = paymentSheetComponentImplParam;
            this.initializeInteractorBindings();
        }
    }
}
