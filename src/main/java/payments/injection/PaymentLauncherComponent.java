/*
 * Builds the graph behind a payment launcher in two levels. The builder creates the outer
 * ComponentImpl, which wires providers once for the store, loggers, confirmation handler,
 * reporter, intent processors and duration provider. launcherFactory() hands out a factory whose
 * create() makes a PaymentLauncherImpl for one lifecycle owner and deferred flag. Each
 * paymentLauncher() call on that child constructs a new b_2 from the parent's scoped objects,
 * freshly built analytics objects and the child's own values. Scoped providers in the parent are
 * shared by every child created from it.
 */
package payments.injection;

import android.content.Context;

import androidx.lifecycle.x0_2;

import api.AnalyticsRequestFactoryFactory;
import api.ReporterInfoFactory;
import api.ReporterModule;
import api.StripeRepositoryFactory;

import authentication.IntentConfirmationHandler;

import com.stripe.android.core.utils.DurationProvider;
import com.stripe.android.networking.PaymentAnalyticsRequestFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import events.EventTimeProvider;

import java.util.Set;

import logging.Logger2;

import network.AnalyticsProviderBinding;
import network.AnalyticsProviderModule;
import network.ConnectionModule;
import network.NetworkModule;
import network.NetworkModuleBinding;

import reporting.PaymentIntentProcessorFactory;
import reporting.Reporter;
import reporting.SetupIntentProcessorFactory;

import storage.Store;

public abstract class PaymentLauncherComponent {
  /**
   * A new builder per call; each build() produces an independent graph.
   */
  public static PaymentLauncherSubcomponent.ComponentBuilder builder() {
    return new ComponentBuilder();
  }

  private static final class ComponentBuilder implements PaymentLauncherSubcomponent.ComponentBuilder {
    @Override
    public PaymentLauncherSubcomponent build(Context context, boolean isCardFundingFiltered,
        EventTimeProvider eventTimeProvider, EventTimeProvider errorReporter, Set<String> set,
        boolean isDeferredFlag) {
      // Only the object arguments can fail these NullPointerException checks, because the booleans
      // are autoboxed.
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(isCardFundingFiltered);
      Preconditions.checkNotNull(eventTimeProvider);
      Preconditions.checkNotNull(errorReporter);
      Preconditions.checkNotNull(set);
      Preconditions.checkNotNull(isDeferredFlag);
      // ApiModule, ReporterModule, ConnectionModule and NetworkModule are created fresh, so module
      // state belongs to this graph alone.
      return new ComponentImpl(new ApiModule(), new ReporterModule(), new ConnectionModule(), new NetworkModule(), context, isCardFundingFiltered, eventTimeProvider, errorReporter, set, isDeferredFlag);
    }
  }

  private static final class ComponentImpl implements PaymentLauncherSubcomponent {
    /**
     * The provider fields stay null until initialize(), which the constructor calls after storing
     * the raw fields.
     */
    private Provider loggerProvider;

    private Provider isCardFundingFilteredProvider;

    private Provider storeProvider;

    private Provider contextProvider;

    private Provider uiLoggerProvider;

    private Provider eventTimeProviderProvider;

    private Provider setProvider;

    private Provider paymentAnalyticsRequestFactoryProvider;

    private Provider cardFundingFilterProvider;

    private Provider isDeferredFlagProvider;

    private Provider confirmationHandlerProvider;

    private Provider reporterProvider;

    private Provider errorReporterProvider;

    private Provider reporterInfoProvider;

    private Provider analyticsRequestExecutorProvider;

    private Provider stripeRepositoryProvider;

    private Provider paymentIntentProcessorProvider;

    private Provider setupIntentProcessorProvider;

    private Provider durationProviderProvider;

    private final ComponentImpl component = this;

    /**
     * Raw values kept for the helper methods that build objects directly instead of through
     * providers.
     */
    private final Context context;

    private final EventTimeProvider eventTimeProvider;

    private final ReporterModule reporterModule;

    private final Set<String> set;

    private final ApiModule apiModule;

    /**
     * Static accessors through which PaymentLauncherImpl reads this graph's providers and calls
     * its builders.
     */
    static Provider getPaymentIntentProcessor(ComponentImpl instance) {
      return instance.paymentIntentProcessorProvider;
    }

    static Provider getReporter(ComponentImpl instance) {
      return instance.reporterProvider;
    }

    static Provider getDurationProvider(ComponentImpl instance) {
      return instance.durationProviderProvider;
    }

    static Provider getConfirmationHandler(ComponentImpl instance) {
      return instance.confirmationHandlerProvider;
    }

    static Provider getUiLogger(ComponentImpl instance) {
      return instance.uiLoggerProvider;
    }

    static Provider getEventTimeProvider(ComponentImpl instance) {
      return instance.eventTimeProviderProvider;
    }

    static Provider getSetupIntentProcessor(ComponentImpl instance) {
      return instance.setupIntentProcessorProvider;
    }

    static Provider getErrorReporter(ComponentImpl instance) {
      return instance.errorReporterProvider;
    }

    static com.stripe.android.core.networking.q_2 getPaymentAnalyticsRequestFactoryValue(ComponentImpl instance) {
      return instance.paymentAnalyticsRequestFactoryValue();
    }

    static boolean getIsCardFundingFiltered(ComponentImpl instance) {
      return instance.isCardFundingFiltered();
    }

    static PaymentAnalyticsRequestFactory getPaymentAnalyticsRequestFactory(ComponentImpl instance) {
      return instance.paymentAnalyticsRequestFactory();
    }

    static com.stripe.android.networking.a_2 getAnalyticsRequestExecutor(ComponentImpl instance) {
      return instance.analyticsRequestExecutor();
    }

    /**
     * Builds a new q_2 on every call over the scoped store and logger.
     */
    private com.stripe.android.core.networking.q_2 paymentAnalyticsRequestFactoryValue() {
      return new com.stripe.android.core.networking.q_2((Store) storeProvider.get(), (Logger2) loggerProvider.get());
    }

    private void initialize(ApiModule apiModule, ReporterModule reporterModule, ConnectionModule connectionModule,
        NetworkModule networkModule, Context context, Boolean isCardFundingFiltered,
        EventTimeProvider eventTimeProvider, EventTimeProvider errorReporter, Set<String> set,
        Boolean isDeferredFlag) {
      // Assignment order matters: a provider must exist before a later line captures it, which is
      // why isCardFundingFilteredProvider is assigned inside the store line's arguments.
      this.loggerProvider = DoubleCheck.provider(AnalyticsProviderBinding.create(connectionModule));
      // The card-funding flag passed to the builder feeds NetworkModuleBinding, so the scoped
      // store depends on it.
      this.storeProvider = DoubleCheck.provider(NetworkModuleBinding.create(networkModule, isCardFundingFilteredProvider = InstanceFactory.create(isCardFundingFiltered)));
      this.contextProvider = InstanceFactory.create(context);
      // Two scoped loggers come from the same ConnectionModule through different bindings.
      // loggerProvider serves the analytics, repository and processor code, and uiLoggerProvider
      // goes to the confirmation handler and the launcher.
      this.uiLoggerProvider = DoubleCheck.provider(AnalyticsProviderModule.create(connectionModule));
      this.eventTimeProviderProvider = InstanceFactory.create(eventTimeProvider);
      this.setProvider = InstanceFactory.create(set);
      // This provider and cardFundingFilterProvider are unscoped, so each get() goes back to their
      // factories.
      this.paymentAnalyticsRequestFactoryProvider = AnalyticsRequestFactoryFactory.create(contextProvider, eventTimeProviderProvider, setProvider);
      this.cardFundingFilterProvider = CardFundingFilterFactory.create(apiModule, contextProvider);
      this.isDeferredFlagProvider = InstanceFactory.create(isDeferredFlag);
      // The confirmation handler is scoped and takes ten inputs, including the component-level
      // deferred flag, and every launcher from this graph shares it.
      this.confirmationHandlerProvider = DoubleCheck.provider(IntentConfirmationHandlerFactory.create(apiModule, contextProvider, isCardFundingFilteredProvider, loggerProvider, uiLoggerProvider, paymentAnalyticsRequestFactoryProvider, eventTimeProviderProvider, setProvider, cardFundingFilterProvider, isDeferredFlagProvider));
      this.reporterProvider = DoubleCheck.provider(ReporterFactory.create(apiModule, contextProvider));
      // The builder's second EventTimeProvider is stored under this name and is later paired with
      // eventTimeProviderProvider to build each child's launcherProvider.
      this.errorReporterProvider = InstanceFactory.create(errorReporter);
      this.reporterInfoProvider = ReporterInfoFactory.create(reporterModule);
      // Uses the same store and logger as above; this executor and the repository after it are
      // unscoped.
      this.analyticsRequestExecutorProvider = com.stripe.android.core.networking.r_2.a(storeProvider, loggerProvider);
      this.stripeRepositoryProvider = StripeRepositoryFactory.create(contextProvider, eventTimeProviderProvider, reporterInfoProvider, loggerProvider, setProvider, paymentAnalyticsRequestFactoryProvider, analyticsRequestExecutorProvider, storeProvider);
      // Both intent processors are scoped and share the repository, store and logger; children
      // receive them wrapped in DoubleCheck.lazy.
      this.paymentIntentProcessorProvider = DoubleCheck.provider(PaymentIntentProcessorFactory.create(contextProvider, eventTimeProviderProvider, stripeRepositoryProvider, storeProvider, loggerProvider));
      this.setupIntentProcessorProvider = DoubleCheck.provider(SetupIntentProcessorFactory.create(contextProvider, eventTimeProviderProvider, stripeRepositoryProvider, storeProvider, loggerProvider));
      // The duration provider is scoped, so there is one per graph.
      this.durationProviderProvider = DoubleCheck.provider(DurationProviderFactory.create(apiModule));
    }

    /**
     * Asks apiModule on each call using the stored context. This value, not the builder's
     * isCardFundingFiltered argument, is what launchers receive.
     */
    private boolean isCardFundingFiltered() {
      return apiModule.isCardFundingFiltered(context);
    }

    private PaymentAnalyticsRequestFactory paymentAnalyticsRequestFactory() {
      return new PaymentAnalyticsRequestFactory(context, eventTimeProvider, set);
    }

    /**
     * Builds a new a_2 on each call, with a new analytics factory and q_2 but the scoped logger
     * and store.
     */
    private com.stripe.android.networking.a_2 analyticsRequestExecutor() {
      return new com.stripe.android.networking.a_2(context, eventTimeProvider, ReporterInfoFactory.newInstance(reporterModule), (Logger2) loggerProvider.get(), set, paymentAnalyticsRequestFactory(), paymentAnalyticsRequestFactoryValue(), (Store) storeProvider.get());
    }

    @Override
    public LauncherSubcomponent.Factory launcherFactory() {
      // Returns a new factory on each call; it holds only this graph reference.
      return new PaymentLauncherFactory(component);
    }

    private ComponentImpl(ApiModule apiModule, ReporterModule reporterModule,
        ConnectionModule connectionModule, NetworkModule networkModule, Context context,
        Boolean isCardFundingFiltered, EventTimeProvider eventTimeProvider, EventTimeProvider errorReporter,
        Set<String> set, Boolean isDeferredFlag) {
      this.context = context;
      this.eventTimeProvider = eventTimeProvider;
      this.reporterModule = reporterModule;
      this.set = set;
      this.apiModule = apiModule;
      initialize(apiModule, reporterModule, connectionModule, networkModule, context, isCardFundingFiltered, eventTimeProvider, errorReporter, set, isDeferredFlag);
    }
  }

  /**
   * Child graph for one lifecycle owner: it stores its own deferred flag and owner and borrows the
   * rest from the parent.
   */
  private static final class PaymentLauncherImpl implements LauncherSubcomponent {
    private Provider launcherProvider;

    private final PaymentLauncherImpl paymentLauncherImpl = this;

    private final ComponentImpl component;

    private final Boolean isDeferredFlag;

    private final x0_2 owner;

    private void initialize(Boolean isDeferredFlag, x0_2 owner) {
      // launcherProvider is unscoped and built from the parent's event time provider and stored
      // error reporter. b_2 receives the provider itself, not a resolved value.
      this.launcherProvider = com.stripe.android.core.networking.n_2.a(ComponentImpl.getEventTimeProvider(component), ComponentImpl.getErrorReporter(component));
    }

    /**
     * Constructs a new b_2 on each call. The confirmation handler, reporter, UI logger and
     * duration provider are the parent's scoped instances, and each call gets fresh analytics
     * objects. The intent processors are passed as DoubleCheck.lazy wrappers, so they are resolved
     * only when b_2 first uses them. The deferred flag here is the child's own, separate from the
     * one given to the parent's confirmation handler.
     */
    @Override
    public com.stripe.android.payments.paymentlauncher.b_2 paymentLauncher() {
      return new com.stripe.android.payments.paymentlauncher.b_2(isDeferredFlag, ComponentImpl.getAnalyticsRequestExecutor(component), (IntentConfirmationHandler) ComponentImpl.getConfirmationHandler(component).get(), (Reporter) ComponentImpl.getReporter(component).get(), launcherProvider, DoubleCheck.lazy(ComponentImpl.getPaymentIntentProcessor(component)), DoubleCheck.lazy(ComponentImpl.getSetupIntentProcessor(component)), ComponentImpl.getPaymentAnalyticsRequestFactoryValue(component), ComponentImpl.getPaymentAnalyticsRequestFactory(component), (Logger2) ComponentImpl.getUiLogger(component).get(), owner, ComponentImpl.getIsCardFundingFiltered(component), (DurationProvider) ComponentImpl.getDurationProvider(component).get());
    }

    private PaymentLauncherImpl(ComponentImpl component, Boolean isDeferredFlag,
        x0_2 owner) {
      this.component = component;
      this.isDeferredFlag = isDeferredFlag;
      this.owner = owner;
      initialize(isDeferredFlag, owner);
    }
  }

  private static final class PaymentLauncherFactory implements LauncherSubcomponent.Factory {
    private final ComponentImpl component;

    @Override
    public LauncherSubcomponent create(boolean isDeferredFlag, x0_2 owner) {
      // The boolean is autoboxed and cannot be null; a null owner throws NullPointerException.
      Preconditions.checkNotNull(isDeferredFlag);
      Preconditions.checkNotNull(owner);
      // Every create() call gives a new child, so launchers for different owners never share a
      // launcherProvider.
      return new PaymentLauncherImpl(component, isDeferredFlag, owner);
    }

    private PaymentLauncherFactory(ComponentImpl component) {
      this.component = component;
    }
  }
}
