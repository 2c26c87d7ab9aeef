/*
 * Builds the payment authentication graph and exposes its AuthenticatorRegistry. The constructor
 * of PaymentComponentImpl runs initialize() and then initializeConfirmation(), and that order is
 * required. The registry's provider starts as a DelegateFactory placeholder that other providers
 * capture first, and only the second step points it at the real registry factory. initialize()
 * also builds the map from next-action classes to their handler providers, which the registry
 * receives. All state lives in the provider fields of one PaymentComponentImpl.
 */
package payments.injection;

import android.content.Context;

import authentication.AuthenticatorRegistry;
import authentication.AuthenticatorRegistryFactory;
import authentication.ClockFactory;
import authentication.LoggerBindingFactory;
import authentication.PaymentAuthenticatorFactory;
import authentication.PaymentContextFactory;
import authentication.PaymentCoreFactory;

import challenge.AuthChallengeFactory;

import com.stripe.android.model.StripeIntent;
import com.stripe.android.networking.PaymentAnalyticsRequestFactory;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import events.EventTimeProvider;

import java.util.Set;

import logging.Logger2;

import network.NetworkModule;
import network.NetworkModuleBinding;

import app.webview.ChallengeConfirmationFactory;

public abstract class PaymentComponentFactory {
  /**
   * Each call returns a new builder, and each build() produces a separate graph.
   */
  public static PaymentComponent.ComponentBuilder builder() {
    return new ComponentBuilder();
  }

  private static final class ComponentBuilder implements PaymentComponent.ComponentBuilder {
    @Override
    public PaymentComponent build(Context context, PaymentAnalyticsRequestFactory paymentAnalyticsRequestFactory,
        boolean isCardFundingFiltered, Logger2 logger, Logger2 analyticsReporter,
        EventTimeProvider eventTimeProvider, Set<String> set, boolean isAnalyticsEnabled,
        boolean isDeferredFlag) {
      // A null argument throws NullPointerException; the boolean ones are autoboxed and cannot be
      // null.
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(paymentAnalyticsRequestFactory);
      Preconditions.checkNotNull(isCardFundingFiltered);
      Preconditions.checkNotNull(logger);
      Preconditions.checkNotNull(analyticsReporter);
      Preconditions.checkNotNull(eventTimeProvider);
      Preconditions.checkNotNull(set);
      Preconditions.checkNotNull(isAnalyticsEnabled);
      Preconditions.checkNotNull(isDeferredFlag);
      // Arguments are passed on by position: the fourth becomes loggerProvider and the fifth
      // becomes analyticsReporterProvider. The new IntentFlowModule and NetworkModule instances
      // belong to this graph alone.
      return new PaymentComponentImpl(new IntentFlowModule(), new NetworkModule(), context, paymentAnalyticsRequestFactory, isCardFundingFiltered, logger, analyticsReporter, eventTimeProvider, set, isAnalyticsEnabled, isDeferredFlag);
    }
  }

  private static final class PaymentComponentImpl implements PaymentComponent {
    /**
     * The registry's provider; it holds the DelegateFactory until initializeConfirmation() sets
     * its delegate.
     */
    private Provider launcherProvider;

    private Provider repositoryProvider;

    private Provider paymentContextProvider;

    private Provider clockProvider;

    private Provider intentFlowProvider;

    private Provider contextProvider;

    private Provider contextBoundProvider;

    private Provider paymentRepositoryProvider;

    private Provider isCardFundingFilteredProvider;

    private Provider networkModuleProvider;

    private Provider loggerProvider;

    private Provider requestExecutorProvider;

    private Provider paymentAnalyticsRequestFactoryProvider;

    private Provider analyticsReporterProvider;

    private Provider eventTimeProviderProvider;

    private Provider isAnalyticsEnabledProvider;

    private Provider stripeRepositoryProvider;

    private Provider paymentAuthenticatorProvider;

    private Provider paymentCoreProvider;

    private Provider setProvider;

    private Provider challengeConfirmationProvider;

    private Provider randomProvider;

    private Provider authChallengeProvider;

    private Provider argsMapProvider;

    private Provider isDeferredFlagProvider;

    private final PaymentComponentImpl component = this;

    private void initialize(IntentFlowModule intentFlowModule, NetworkModule networkModule, Context context,
        PaymentAnalyticsRequestFactory paymentAnalyticsRequestFactory, Boolean isCardFundingFiltered, Logger2 logger,
        Logger2 analyticsReporter, EventTimeProvider eventTimeProvider, Set<String> set,
        Boolean isAnalyticsEnabled, Boolean isDeferredFlag) {
      // launcherProvider starts as an empty DelegateFactory so the repository can depend on the
      // registry before the registry exists. RepositoryFactory wraps it in DoubleCheck.lazy, so
      // nothing calls the delegate during construction. Calling get() on a DelegateFactory before
      // setDelegate throws IllegalStateException.
      this.paymentContextProvider = DoubleCheck.provider(PaymentContextFactory.create(repositoryProvider = DoubleCheck.provider(RepositoryFactory.create(launcherProvider = new DelegateFactory()))));
      // The clock is scoped and reads from the scoped repository. The intent flow provider is
      // unscoped, so each get() asks IntentFlowModule again.
      this.intentFlowProvider = IntentFlowFactory.create(intentFlowModule, clockProvider = DoubleCheck.provider(ClockFactory.create(repositoryProvider)));
      // The Reporter is scoped, so the payment repository and the authenticator below share one
      // instance.
      this.contextBoundProvider = DoubleCheck.provider(ContextBoundFactory.create(contextProvider = InstanceFactory.create(context)));
      // Also captures the placeholder launcherProvider, which PaymentRepositoryFactory likewise
      // resolves lazily.
      this.paymentRepositoryProvider = DoubleCheck.provider(PaymentRepositoryFactory.create(launcherProvider, contextBoundProvider));
      // The card-funding flag drives NetworkModuleBinding, producing a scoped network object that
      // the request executor below uses.
      this.networkModuleProvider = DoubleCheck.provider(NetworkModuleBinding.create(networkModule, isCardFundingFilteredProvider = InstanceFactory.create(isCardFundingFiltered)));
      this.loggerProvider = InstanceFactory.create(logger);
      this.requestExecutorProvider = com.stripe.android.core.networking.r_2.a(networkModuleProvider, loggerProvider);
      this.paymentAnalyticsRequestFactoryProvider = InstanceFactory.create(paymentAnalyticsRequestFactory);
      this.analyticsReporterProvider = InstanceFactory.create(analyticsReporter);
      this.eventTimeProviderProvider = InstanceFactory.create(eventTimeProvider);
      this.isAnalyticsEnabledProvider = InstanceFactory.create(isAnalyticsEnabled);
      // stripeRepositoryProvider is produced by LoggerBindingFactory from loggerProvider alone and
      // goes to the authenticator as its last dependency.
      this.stripeRepositoryProvider = LoggerBindingFactory.create(loggerProvider);
      // The authenticator is created inline and scoped, and the payment core wraps it together
      // with the payment context and context provider. Both are singletons per graph, so every map
      // entry that names one of them shares the same instance.
      this.paymentCoreProvider = DoubleCheck.provider(PaymentCoreFactory.create(paymentAuthenticatorProvider = DoubleCheck.provider(PaymentAuthenticatorFactory.create(paymentRepositoryProvider, requestExecutorProvider, paymentAnalyticsRequestFactoryProvider, isCardFundingFilteredProvider, analyticsReporterProvider, eventTimeProviderProvider, isAnalyticsEnabledProvider, contextBoundProvider, stripeRepositoryProvider)), paymentContextProvider, contextProvider));
      this.setProvider = InstanceFactory.create(set);
      this.challengeConfirmationProvider = ChallengeConfirmationFactory.create(eventTimeProviderProvider, setProvider, analyticsReporterProvider);
      // randomProvider is created inline and scoped, and the auth-challenge provider is scoped
      // too, while challengeConfirmationProvider above is not. The map built next is sized for its
      // eleven entries: four go to the authenticator, four to the payment core, and one each to
      // the intent flow, challenge confirmation and auth challenge providers.
      this.authChallengeProvider = DoubleCheck.provider(AuthChallengeFactory.create(randomProvider = DoubleCheck.provider(RandomModule.create()), isCardFundingFilteredProvider, eventTimeProviderProvider, setProvider));
      // Maps each next-action type to the provider that handles it.
      this.argsMapProvider = MapFactory.builder(11).put(StripeIntent.a_2.p_2.class, intentFlowProvider).put(StripeIntent.a_2.k_2.class, paymentAuthenticatorProvider).put(StripeIntent.a_2.a_3.class, paymentAuthenticatorProvider).put(StripeIntent.a_2.f_2.class, paymentCoreProvider).put(StripeIntent.a_2.g_2.class, paymentCoreProvider).put(StripeIntent.a_2.e_2.class, paymentCoreProvider).put(StripeIntent.a_2.d_2.class, paymentCoreProvider).put(StripeIntent.a_2.c_2.class, paymentAuthenticatorProvider).put(StripeIntent.a_2.m_2.class, paymentAuthenticatorProvider).put(StripeIntent.a_2.l_2.a_3.class, challengeConfirmationProvider).put(StripeIntent.a_2.l_2.b_2.class, authChallengeProvider).build();
      // Assigned last, but still before initializeConfirmation() passes it to the registry
      // factory.
      this.isDeferredFlagProvider = InstanceFactory.create(isDeferredFlag);
    }

    /**
     * Must run after initialize(), because the registry factory needs paymentContextProvider,
     * argsMapProvider, isDeferredFlagProvider and contextProvider, and setDelegate needs
     * launcherProvider to already hold the DelegateFactory. Setting the delegate a second time
     * throws IllegalStateException.
     */
    private void initializeConfirmation(IntentFlowModule intentFlowModule, NetworkModule networkModule, Context context,
        PaymentAnalyticsRequestFactory paymentAnalyticsRequestFactory, Boolean isCardFundingFiltered, Logger2 logger,
        Logger2 analyticsReporter, EventTimeProvider eventTimeProvider, Set<String> set,
        Boolean isAnalyticsEnabled, Boolean isDeferredFlag) {
      // Completes the delegate created in initialize(), closing the dependency cycle.
      DelegateFactory.setDelegate(this.launcherProvider, DoubleCheck.provider(AuthenticatorRegistryFactory.create(paymentContextProvider, argsMapProvider, isDeferredFlagProvider, contextProvider)));
    }

    /**
     * Goes through the delegate to the scoped registry, so every call on one component returns the
     * same AuthenticatorRegistry.
     */
    @Override
    public AuthenticatorRegistry paymentLauncher() {
      return (AuthenticatorRegistry) launcherProvider.get();
    }

    private PaymentComponentImpl(IntentFlowModule intentFlowModule, NetworkModule networkModule, Context context,
        PaymentAnalyticsRequestFactory paymentAnalyticsRequestFactory, Boolean isCardFundingFiltered, Logger2 logger,
        Logger2 analyticsReporter, EventTimeProvider eventTimeProvider, Set<String> set,
        Boolean isAnalyticsEnabled, Boolean isDeferredFlag) {
      initialize(intentFlowModule, networkModule, context, paymentAnalyticsRequestFactory, isCardFundingFiltered, logger, analyticsReporter, eventTimeProvider, set, isAnalyticsEnabled, isDeferredFlag);
      initializeConfirmation(intentFlowModule, networkModule, context, paymentAnalyticsRequestFactory, isCardFundingFiltered, logger, analyticsReporter, eventTimeProvider, set, isAnalyticsEnabled, isDeferredFlag);
    }
  }
}
