/*
 * Builds AuthFlowPresenter instances from twelve injected providers plus one per-call
 * RestingHeartRateData. The instance method providePresenter resolves every provider and forwards
 * the results, with the initial state, to the static createPresenter, which calls the presenter
 * constructor. The static method also lets code that already holds the instances build a presenter
 * without providers. Fields, constructor parameters and presenter arguments all follow one fixed
 * order.
 */
package app.authflow;

import app.anchor.Navigator;
import app.di.viewmodel.Flow;
import app.factory.AuthRepository;
import app.factory.BuildFlavor;
import app.factory.DataSource2;
import app.factory.ErrorReporter2;
import app.factory.ErrorScreen;
import app.factory.SessionManager;
import app.navigation.FlowNavigator;
import app.store.Store;
import com.stripe.android.financialconnections.domain.ConfirmVerification;
import com.stripe.android.financialconnections.domain.NativeAuthFlowCoordinator;
import dagger.internal.Provider;

public final class AuthFlowViewModelFactory {
  /**
   * Several field names do not match their types, for example configProvider holds a Navigator and
   * errorProvider holds a Flow, so pair fields by type and position, not by name.
   */
  private final Provider<NativeAuthFlowCoordinator> coordinatorProvider;
  private final Provider<DataSource2> stateProvider;
  private final Provider<ConfirmVerification> verificationProvider;
  private final Provider<AuthRepository> repositoryProvider;
  private final Provider<Navigator> configProvider;
  private final Provider<FlowNavigator> navigatorProvider;
  private final Provider<ErrorScreen> analyticsProvider;
  private final Provider<Store> lifecycleProvider;
  private final Provider<SessionManager> sessionProvider;
  private final Provider<BuildFlavor> resultProvider;
  private final Provider<Flow> errorProvider;
  private final Provider<ErrorReporter2> handlerProvider;

  public AuthFlowViewModelFactory(Provider<NativeAuthFlowCoordinator> coordinatorProvider,
      Provider<DataSource2> stateProvider, Provider<ConfirmVerification> verificationProvider,
      Provider<AuthRepository> repositoryProvider, Provider<Navigator> configProvider,
      Provider<FlowNavigator> navigatorProvider, Provider<ErrorScreen> analyticsProvider,
      Provider<Store> lifecycleProvider, Provider<SessionManager> sessionProvider,
      Provider<BuildFlavor> resultProvider, Provider<Flow> errorProvider,
      Provider<ErrorReporter2> handlerProvider) {
    this.coordinatorProvider = coordinatorProvider;
    this.stateProvider = stateProvider;
    this.verificationProvider = verificationProvider;
    this.repositoryProvider = repositoryProvider;
    this.configProvider = configProvider;
    this.navigatorProvider = navigatorProvider;
    this.analyticsProvider = analyticsProvider;
    this.lifecycleProvider = lifecycleProvider;
    this.sessionProvider = sessionProvider;
    this.resultProvider = resultProvider;
    this.errorProvider = errorProvider;
    this.handlerProvider = handlerProvider;
  }

  public static AuthFlowViewModelFactory create(Provider<NativeAuthFlowCoordinator> coordinatorProvider,
      Provider<DataSource2> stateProvider, Provider<ConfirmVerification> verificationProvider,
      Provider<AuthRepository> repositoryProvider, Provider<Navigator> configProvider,
      Provider<FlowNavigator> navigatorProvider, Provider<ErrorScreen> analyticsProvider,
      Provider<Store> lifecycleProvider, Provider<SessionManager> sessionProvider,
      Provider<BuildFlavor> resultProvider, Provider<Flow> errorProvider,
      Provider<ErrorReporter2> handlerProvider) {
    // Only forwards to the constructor and checks nothing, so a null provider is accepted here and
    // fails with a NullPointerException only when providePresenter calls get() on it.
    return new AuthFlowViewModelFactory(coordinatorProvider, stateProvider, verificationProvider, repositoryProvider, configProvider, navigatorProvider, analyticsProvider, lifecycleProvider, sessionProvider, resultProvider, errorProvider, handlerProvider);
  }

  /**
   * The argument order must match the AuthFlowPresenter constructor exactly, with initialState
   * first and the twelve dependencies following in field order.
   */
  public static AuthFlowPresenter createPresenter(RestingHeartRateData initialState,
      NativeAuthFlowCoordinator coordinator, DataSource2 dataPersistor,
      ConfirmVerification verifyPane, AuthRepository markdownCache, Navigator navigator,
      FlowNavigator flowNavigator, ErrorScreen errorRegistry, Store exceptionFlusher,
      SessionManager sessionHeartbeatPublisher, BuildFlavor redactor, Flow signOutProductUseCase,
      ErrorReporter2 errorReporter) {
    return new AuthFlowPresenter(initialState, coordinator, dataPersistor, verifyPane, markdownCache, navigator, flowNavigator, errorRegistry, exceptionFlusher, sessionHeartbeatPublisher, redactor, signOutProductUseCase, errorReporter);
  }

  public AuthFlowPresenter providePresenter(RestingHeartRateData initialState) {
    // Each call makes twelve get() calls, so whether presenters share a dependency depends on how
    // that provider is scoped. Only initialState varies per call: two calls with different states
    // give two presenters, each holding its own state.
    return createPresenter(initialState, coordinatorProvider.get(), stateProvider.get(), verificationProvider.get(), repositoryProvider.get(), configProvider.get(), navigatorProvider.get(), analyticsProvider.get(), lifecycleProvider.get(), sessionProvider.get(), resultProvider.get(), errorProvider.get(), handlerProvider.get());
  }
}
