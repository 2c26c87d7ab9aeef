/*
 * Builds the challenge dependency graph. factory() returns a factory whose create() rejects a null
 * Context or ConfirmationConfig and then builds the graph with a new NetworkModule and a new
 * AnalyticsModule. The graph keeps three DoubleCheck-wrapped providers, so the store and both
 * loggers are created once per graph and reused afterwards. Every other object is built anew on
 * each request. getConfirmationHandler() is the entry point: it builds a new h_2 from a new b_2
 * and the shared analytics logger. The b_2 is given a new helper and mapper, the config, the
 * shared store and a freshly assembled c_2.
 */
package app.challenge.di;

import android.content.Context;

import app.coremodules.AnalyticsModule;
import app.coremodules.AnalyticsProviderBinding;
import app.coremodules.AnalyticsProviderModule;
import app.coremodules.NetworkModule;
import app.coremodules.NetworkModuleBinding;
import app.logging.Logger2;
import app.store.Store;
import app.timing.EventTimeProvider;
import app.webview.ConfirmationConfig;
import app.webview.ConfirmationHelper;
import app.webview.ConfirmationMapper;

import com.stripe.android.core.networking.q_2;
import com.stripe.android.networking.PaymentAnalyticsRequestFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Set;

public abstract class DaggerChallengeComponent {

    public static ChallengeComponent.Factory factory() {
        return new ChallengeComponentFactory();
    }

    private static final class ChallengeComponentFactory implements ChallengeComponent.Factory {
        @Override
        public ChallengeComponent create(Context context, ConfirmationConfig config) {
            // Null is rejected here, before the graph stores either value and its create methods
            // read them later.
            Preconditions.checkNotNull(context);
            Preconditions.checkNotNull(config);
            return new ChallengeComponentImpl(new NetworkModule(), new AnalyticsModule(), context, config);
        }
    }

    private static final class ChallengeComponentImpl implements ChallengeComponent {
        private final ChallengeComponentImpl self = this;
        /**
         * Memoized in initialize; the same Store instance goes into every q_2 and every b_2 this
         * graph builds.
         */
        private Provider stripeRepositoryProvider;
        /**
         * Memoized Logger2 that every q_2 built by this graph receives.
         */
        private Provider loggerProvider;
        /**
         * Memoized Logger2 handed to each h_2, kept apart from loggerProvider.
         */
        private Provider analyticsLoggerProvider;

        private final ConfirmationConfig config;
        private final Context context;

        /**
         * Builds a new q_2 per call, but from the shared store and logger, so initialize must have
         * run first.
         */
        private q_2 createAnalyticsRequestExecutor() {
            return new q_2((Store) stripeRepositoryProvider.get(), (Logger2) loggerProvider.get());
        }

        /**
         * A new b_2 per call; the helper, mapper and c_2 are also new, while the store instance is
         * shared.
         */
        private com.stripe.android.challenge.confirmation.b_2 createConfirmationInteractor() {
            return new com.stripe.android.challenge.confirmation.b_2(new ConfirmationHelper(), new ConfirmationMapper(), config, (Store) stripeRepositoryProvider.get(), createChallengeAnalyticsReporter());
        }

        /**
         * DoubleCheck makes each first get() build the value and later calls return that same
         * instance, giving one store and one logger of each kind per graph.
         */
        private void initialize(final NetworkModule networkModuleParam, final AnalyticsModule analyticsModuleParam, final Context contextParam, final ConfirmationConfig confirmationConfigParam) {
            // The store binding is given the FeatureFlagFactory singleton as one of its inputs.
            this.stripeRepositoryProvider = DoubleCheck.provider(NetworkModuleBinding.create(networkModuleParam, FeatureFlagFactory.create()));
            // Both loggers come from the same AnalyticsModule instance but through separate
            // bindings, each memoized on its own.
            this.loggerProvider = DoubleCheck.provider(AnalyticsProviderBinding.create(analyticsModuleParam));
            this.analyticsLoggerProvider = DoubleCheck.provider(AnalyticsProviderModule.create(analyticsModuleParam));
        }

        /**
         * Asks LoggerFactory for an EventTimeProvider built from the config; nothing caches it, so
         * each call makes a new request.
         */
        private EventTimeProvider createDurationProvider() {
            return LoggerFactory.provideLogger(config);
        }

        /**
         * The set is requested again from the config on every call; nothing caches it.
         */
        private Set createAnalyticsSet() {
            return AnalyticsSetFactory.provideAnalyticsSet(config);
        }

        /**
         * Pairs the Android context with a newly obtained time provider and analytics set for each
         * request factory.
         */
        private PaymentAnalyticsRequestFactory createRequestFactory() {
            return new PaymentAnalyticsRequestFactory(context, createDurationProvider(), createAnalyticsSet());
        }

        /**
         * Only the store and logger inside the q_2 are shared; the q_2 and the request factory are
         * new on each call.
         */
        private com.stripe.android.payments.core.analytics.c_2 createChallengeAnalyticsReporter() {
            return new com.stripe.android.payments.core.analytics.c_2(createAnalyticsRequestExecutor(), createRequestFactory());
        }

        @Override
        public com.stripe.android.challenge.confirmation.h_2 getConfirmationHandler() {
            // Each call yields a new h_2 and a new b_2 chain, while the logger is the single
            // instance memoized for this graph.
            return new com.stripe.android.challenge.confirmation.h_2(createConfirmationInteractor(), (Logger2) analyticsLoggerProvider.get());
        }

        /**
         * Config and context are stored for the create methods, which read them whenever a handler
         * is requested; initialize only sets up the memoized providers.
         */
        private ChallengeComponentImpl(NetworkModule networkModuleParam, AnalyticsModule analyticsModuleParam, Context contextParam, ConfirmationConfig confirmationConfigParam) {

            this.config = confirmationConfigParam;
            this.context = contextParam;
            initialize(networkModuleParam, analyticsModuleParam, contextParam, confirmationConfigParam);

        }

    }
}
