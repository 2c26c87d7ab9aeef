/*
 * Builds q_2 objects from ten providers. get() resolves eight of them and passes the context and
 * saved-state providers through unresolved, then createManageViewModel calls the q_2 constructor
 * in a fixed ten-argument order. The static method can also build a q_2 from values already in
 * hand. Two pairs of parameters share a type, so argument position alone decides which value
 * reaches which q_2 parameter.
 */
package app.manage;

import app.analytics.AnalyticsSource;
import app.coroutines.CoroutineScope;
import app.logging.Logger2;
import app.paymentsheet.di.ViewModelDependencies;
import app.presenter.Presenter;
import app.resources.ResourceRepository;
import com.stripe.android.lpmfoundations.paymentmethod.a_2;
import com.stripe.android.paymentelement.embedded.manage.q_2;
import com.stripe.android.paymentsheet.analytics.EventReporter;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ManageViewModelFactory implements Factory<q_2> {
  private final Provider<EventReporter> reporterProvider;

  private final Provider<ResourceRepository> resourcesProvider;

  private final Provider<ViewModelDependencies> customerProvider;

  private final Provider<Presenter> configProvider;

  // Handed on as the provider itself, not resolved here.
  private final Provider contextProvider;

  private final Provider<a_2> paymentMethodProvider;

  /**
   * sessionProvider and stateProvider both supply Logger2, so only their positions, seventh and
   * eighth, keep them apart.
   */
  private final Provider<Logger2> sessionProvider;

  private final Provider<Logger2> stateProvider;

  /**
   * Despite its name this holds a CoroutineScope provider; it feeds the ninth q_2 argument.
   */
  private final Provider<CoroutineScope> localeProvider;

  // Handed on as the provider itself, not resolved here.
  private final Provider savedStateProvider;

  public ManageViewModelFactory(Provider<EventReporter> reporterProvider,
      Provider<ResourceRepository> resourcesProvider, Provider<ViewModelDependencies> customerProvider,
      Provider<Presenter> configProvider, Provider contextProvider,
      Provider<a_2> paymentMethodProvider, Provider<Logger2> sessionProvider,
      Provider<Logger2> stateProvider, Provider<CoroutineScope> localeProvider,
      Provider savedStateProvider) {
    this.reporterProvider = reporterProvider;
    this.resourcesProvider = resourcesProvider;
    this.customerProvider = customerProvider;
    this.configProvider = configProvider;
    this.contextProvider = contextProvider;
    this.paymentMethodProvider = paymentMethodProvider;
    this.sessionProvider = sessionProvider;
    this.stateProvider = stateProvider;
    this.localeProvider = localeProvider;
    this.savedStateProvider = savedStateProvider;
  }

  public static ManageViewModelFactory create(Provider<EventReporter> reporterProvider,
      Provider<ResourceRepository> resourcesProvider, Provider<ViewModelDependencies> customerProvider,
      Provider<Presenter> configProvider, Provider contextProvider,
      Provider<a_2> paymentMethodProvider, Provider<Logger2> sessionProvider,
      Provider<Logger2> stateProvider, Provider<CoroutineScope> localeProvider,
      Provider savedStateProvider) {
    return new ManageViewModelFactory(reporterProvider, resourcesProvider, customerProvider, configProvider, contextProvider, paymentMethodProvider, sessionProvider, stateProvider, localeProvider, savedStateProvider);
  }

  /**
   * context and savedState are both AnalyticsSource, and session and state are both Logger2, so
   * swapping either pair still compiles. Only the order, which must match the q_2 constructor,
   * keeps each value in its place.
   */
  public static q_2 createManageViewModel(EventReporter reporter, ResourceRepository resources,
      ViewModelDependencies customer, Presenter config, AnalyticsSource context,
      a_2 paymentMethodMetadata, Logger2 session, Logger2 state,
      CoroutineScope locale, AnalyticsSource savedState) {
    return new q_2(reporter, resources, customer, config, context, paymentMethodMetadata, session, state, locale, savedState);
  }

  @Override
  public q_2 get() {
    // Each call makes eight get() calls in argument order: reporter, resources, customer, config,
    // metadata, session, state, locale. The two raw providers go in fifth and tenth place
    // unchanged.
    return createManageViewModel(reporterProvider.get(), resourcesProvider.get(), customerProvider.get(), configProvider.get(), contextProvider, paymentMethodProvider.get(), sessionProvider.get(), stateProvider.get(), localeProvider.get(), savedStateProvider);
  }
}
