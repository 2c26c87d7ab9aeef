/*
 * Hand-built Dagger graph for 3DS2 authentication. build() null-checks its arguments and creates
 * ComponentImpl, which wires every provider once in initialize(). threeds2Factory() returns a
 * factory whose create() makes a Threeds2Impl bound to that same ComponentImpl. Each
 * transactionHandler() call on a child assembles a new d_2 from the parent's scoped singletons
 * plus freshly built analytics objects, so every child of one ComponentImpl shares its logger,
 * store, transaction factory, protocol registry and challenge handler.
 */
package payments.injection;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.x0_2;

import api.AnalyticsRequestFactoryFactory;
import api.ReporterInfoFactory;
import api.ReporterModule;
import api.StripeRepositoryFactory;

import challenge.ChallengeHandler;
import challenge.ChallengeHandlerFactory;

import com.stripe.android.networking.PaymentAnalyticsRequestFactory;
import com.stripe.android.payments.core.authentication.threeds2.Stripe3ds2TransactionContract;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import events.EventTimeProvider;

import java.util.Set;

import logging.Logger2;

import network.AnalyticsProviderBinding;
import network.ConnectionModule;
import network.NetworkModule;
import network.NetworkModuleBinding;

import storage.Store;

import threeds.auth.ChallengeSubmitter;
import threedsecure.ProtocolRegistry;

import transactions.TransactionFactory;

public abstract class AuthenticationComponent {
  /**
   * Each call returns a new builder, and each build() produces an independent graph with its own
   * scoped singletons.
   */
  public static AuthenticationSubcomponent.ComponentBuilder builder() {
    return new ComponentBuilder();
  }

  private static final class ComponentBuilder implements AuthenticationSubcomponent.ComponentBuilder {
    @Override
    public AuthenticationSubcomponent build(Context context, boolean isLiveMode,
        EventTimeProvider eventTimeProvider, Set<String> set, boolean isDeferredFlag) {
      // checkNotNull throws NullPointerException on null; the two boolean arguments are autoboxed,
      // so only context, eventTimeProvider and set can fail here.
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(isLiveMode);
      Preconditions.checkNotNull(eventTimeProvider);
      Preconditions.checkNotNull(set);
      Preconditions.checkNotNull(isDeferredFlag);
      // New module instances are created for each graph, so ReporterModule, ConnectionModule and
      // NetworkModule state is never shared between components.
      return new ComponentImpl(new ReporterModule(), new ConnectionModule(), new NetworkModule(), context, isLiveMode, eventTimeProvider, set, isDeferredFlag);
    }
  }

  private static final class ComponentImpl implements AuthenticationSubcomponent {
    /**
     * The provider fields stay null until initialize(), which the constructor calls last.
     */
    private Provider loggerProvider;

    private Provider isLiveModeProvider;

    private Provider storeProvider;

    private Provider contextProvider;

    private Provider transactionFactoryProvider;

    private Provider protocolRegistryProvider;

    private Provider eventTimeProviderProvider;

    private Provider reporterInfoProvider;

    private Provider setProvider;

    private Provider paymentAnalyticsRequestFactoryProvider;

    private Provider requestExecutorProvider;

    private Provider stripeRepositoryProvider;

    private Provider retryProvider;

    private Provider challengeHandlerProvider;

    private final ComponentImpl component = this;

    /**
     * Raw values kept alongside their providers, because paymentAnalyticsRequestFactory() and
     * analyticsRequestExecutor() construct objects directly rather than through a provider.
     */
    private final Context context;

    private final EventTimeProvider eventTimeProvider;

    private final ReporterModule reporterModule;

    private final Set<String> set;

    private final Boolean isDeferredFlag;

    static Context getContext(ComponentImpl instance) {
      return instance.context;
    }

    static Provider getChallengeHandler(ComponentImpl instance) {
      return instance.challengeHandlerProvider;
    }

    static Boolean getIsDeferredFlag(ComponentImpl instance) {
      return instance.isDeferredFlag;
    }

    static Provider getProtocolRegistry(ComponentImpl instance) {
      return instance.protocolRegistryProvider;
    }

    static Provider getTransactionFactory(ComponentImpl instance) {
      return instance.transactionFactoryProvider;
    }

    static Provider getLogger(ComponentImpl instance) {
      return instance.loggerProvider;
    }

    static com.stripe.android.core.networking.q_2 getPaymentAnalyticsRequestFactoryValue(ComponentImpl instance) {
      return instance.paymentAnalyticsRequestFactoryValue();
    }

    static PaymentAnalyticsRequestFactory getPaymentAnalyticsRequestFactory(ComponentImpl instance) {
      return instance.paymentAnalyticsRequestFactory();
    }

    static com.stripe.android.networking.a_2 getAnalyticsRequestExecutor(ComponentImpl instance) {
      return instance.analyticsRequestExecutor();
    }

    /**
     * Builds a new q_2 on every call over the scoped store and logger, so callers share those two
     * but never the q_2 itself.
     */
    private com.stripe.android.core.networking.q_2 paymentAnalyticsRequestFactoryValue() {
      return new com.stripe.android.core.networking.q_2((Store) storeProvider.get(), (Logger2) loggerProvider.get());
    }

    private void initialize(ReporterModule reporterModule, ConnectionModule connectionModule,
        NetworkModule networkModule, Context context, Boolean isLiveMode,
        EventTimeProvider eventTimeProvider, Set<String> set, Boolean isDeferredFlag) {
      // Order matters throughout: each provider must be assigned before a later line passes it on,
      // or that factory would capture null. For this reason isLiveModeProvider and contextProvider
      // are assigned inside argument expressions. DoubleCheck.provider memoises the first result,
      // making the logger a singleton for this graph.
      this.loggerProvider = DoubleCheck.provider(AnalyticsProviderBinding.create(connectionModule));
      // The live-mode flag is wrapped in an InstanceFactory and fed to NetworkModuleBinding, so
      // the scoped store depends on that flag.
      this.storeProvider = DoubleCheck.provider(NetworkModuleBinding.create(networkModule, isLiveModeProvider = InstanceFactory.create(isLiveMode)));
      // Reuses isLiveModeProvider from the previous line and the scoped logger; because the
      // transaction factory is scoped, every handler gets the same one.
      this.transactionFactoryProvider = DoubleCheck.provider(TransactionFactoryBinding.create(contextProvider = InstanceFactory.create(context), isLiveModeProvider, loggerProvider));
      this.protocolRegistryProvider = DoubleCheck.provider(ProtocolRegistryFactory.create());
      // InstanceFactory lets a fixed argument be passed wherever a provider is expected, and its
      // get() always returns that same object.
      this.eventTimeProviderProvider = InstanceFactory.create(eventTimeProvider);
      // This provider and the next three are not wrapped in DoubleCheck, so each get() goes back
      // to the underlying factory.
      this.reporterInfoProvider = ReporterInfoFactory.create(reporterModule);
      this.setProvider = InstanceFactory.create(set);
      this.paymentAnalyticsRequestFactoryProvider = AnalyticsRequestFactoryFactory.create(contextProvider, eventTimeProviderProvider, setProvider);
      this.requestExecutorProvider = com.stripe.android.core.networking.r_2.a(storeProvider, loggerProvider);
      this.stripeRepositoryProvider = StripeRepositoryFactory.create(contextProvider, eventTimeProviderProvider, reporterInfoProvider, loggerProvider, setProvider, paymentAnalyticsRequestFactoryProvider, requestExecutorProvider, storeProvider);
      // The challenge handler is scoped and wired last because it needs the repository, executor,
      // analytics factory, store, logger and a scoped retry provider created inline here.
      this.challengeHandlerProvider = DoubleCheck.provider(ChallengeHandlerFactory.create(stripeRepositoryProvider, requestExecutorProvider, paymentAnalyticsRequestFactoryProvider, retryProvider = DoubleCheck.provider(com.stripe.android.core.networking.z_2.a()), storeProvider, loggerProvider));
    }

    private PaymentAnalyticsRequestFactory paymentAnalyticsRequestFactory() {
      return new PaymentAnalyticsRequestFactory(context, eventTimeProvider, set);
    }

    /**
     * Assembles a new a_2 on each call; its analytics factory and q_2 are also new, while the
     * logger and store come from the scoped providers.
     */
    private com.stripe.android.networking.a_2 analyticsRequestExecutor() {
      return new com.stripe.android.networking.a_2(context, eventTimeProvider, ReporterInfoFactory.newInstance(reporterModule), (Logger2) loggerProvider.get(), set, paymentAnalyticsRequestFactory(), paymentAnalyticsRequestFactoryValue(), (Store) storeProvider.get());
    }

    @Override
    public Threeds2Component.Factory threeds2Factory() {
      return new Threeds2ComponentFactory(component);
    }

    private ComponentImpl(ReporterModule reporterModule, ConnectionModule connectionModule,
        NetworkModule networkModule, Context context, Boolean isLiveMode,
        EventTimeProvider eventTimeProvider, Set<String> set, Boolean isDeferredFlag) {
      this.context = context;
      this.eventTimeProvider = eventTimeProvider;
      this.reporterModule = reporterModule;
      this.set = set;
      this.isDeferredFlag = isDeferredFlag;
      initialize(reporterModule, connectionModule, networkModule, context, isLiveMode, eventTimeProvider, set, isDeferredFlag);
    }
  }

  /**
   * Child graph for one 3DS2 flow: it holds the contract arguments, lifecycle owner and
   * application and borrows everything else from its parent ComponentImpl.
   */
  private static final class Threeds2Impl implements Threeds2Component {
    private final Threeds2Impl threeds2Impl = this;

    private final ComponentImpl component;

    private final Stripe3ds2TransactionContract.a_2 transactionContract;

    private final Threeds2Module threeds2Module;

    private final Application application;

    private final x0_2 owner;

    /**
     * Asks Threeds2Module for a ChallengeSubmitter on every call, passing the parent's scoped
     * logger.
     */
    private ChallengeSubmitter transaction() {
      return Threeds2TransactionProvider.provideTransaction(threeds2Module, application, transactionContract, (Logger2) ComponentImpl.getLogger(component).get());
    }

    /**
     * Builds a new d_2 on each call. The transaction factory, protocol registry, challenge handler
     * and logger are the parent's scoped instances and stay the same across calls, while the
     * analytics executor, both analytics factories and the challenge submitter are new each time.
     * The deferred flag comes from the parent graph, not from this child.
     */
    @Override
    public com.stripe.android.payments.core.authentication.threeds2.d_2 transactionHandler() {
      return new com.stripe.android.payments.core.authentication.threeds2.d_2(ComponentImpl.getContext(component), transactionContract, ComponentImpl.getAnalyticsRequestExecutor(component), ComponentImpl.getPaymentAnalyticsRequestFactoryValue(component), ComponentImpl.getPaymentAnalyticsRequestFactory(component), (TransactionFactory) ComponentImpl.getTransactionFactory(component).get(), (ProtocolRegistry) ComponentImpl.getProtocolRegistry(component).get(), (ChallengeHandler) ComponentImpl.getChallengeHandler(component).get(), transaction(), (Logger2) ComponentImpl.getLogger(component).get(), owner, ComponentImpl.getIsDeferredFlag(component));
    }

    private Threeds2Impl(ComponentImpl component, Threeds2Module threeds2Module,
        Stripe3ds2TransactionContract.a_2 transactionContract, x0_2 owner, Application application) {
      this.component = component;
      this.transactionContract = transactionContract;
      this.threeds2Module = threeds2Module;
      this.application = application;
      this.owner = owner;
    }
  }

  private static final class Threeds2ComponentFactory implements Threeds2Component.Factory {
    private final ComponentImpl component;

    @Override
    public Threeds2Component create(Stripe3ds2TransactionContract.a_2 args, x0_2 owner,
        Application application) {
      // A null argument throws before any child graph exists.
      Preconditions.checkNotNull(args);
      Preconditions.checkNotNull(owner);
      Preconditions.checkNotNull(application);
      // A new Threeds2Module is created for each child, so module state is never shared between
      // transactions.
      return new Threeds2Impl(component, new Threeds2Module(), args, owner, application);
    }

    private Threeds2ComponentFactory(ComponentImpl component) {
      this.component = component;
    }
  }
}
