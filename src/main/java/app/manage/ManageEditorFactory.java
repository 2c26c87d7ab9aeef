/*
 * Builds c_2 objects from six providers. Four of them, payment method metadata, config, customer
 * dependencies and reporter, are resolved on each get(). The context and saved-state providers are
 * passed along unchanged, so every c_2 built here receives the very same two provider objects. The
 * static createManageEditor calls the c_2 constructor directly for callers that already hold the
 * values.
 */
package app.manage;

import app.analytics.AnalyticsSource;
import app.paymentsheet.di.ViewModelDependencies;
import app.presenter.Presenter;
import com.stripe.android.lpmfoundations.paymentmethod.a_2;
import com.stripe.android.paymentelement.embedded.manage.c_2;
import com.stripe.android.paymentsheet.analytics.EventReporter;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ManageEditorFactory implements Factory<c_2> {
  // Handed on as the provider itself, not resolved here.
  private final Provider contextProvider;

  private final Provider<a_2> paymentMethodProvider;

  private final Provider<Presenter> configProvider;

  private final Provider<ViewModelDependencies> customerProvider;

  private final Provider<EventReporter> reporterProvider;

  // Handed on as the provider itself, not resolved here.
  private final Provider savedStateProvider;

  public ManageEditorFactory(Provider contextProvider,
      Provider<a_2> paymentMethodProvider, Provider<Presenter> configProvider,
      Provider<ViewModelDependencies> customerProvider, Provider<EventReporter> reporterProvider,
      Provider savedStateProvider) {
    this.contextProvider = contextProvider;
    this.paymentMethodProvider = paymentMethodProvider;
    this.configProvider = configProvider;
    this.customerProvider = customerProvider;
    this.reporterProvider = reporterProvider;
    this.savedStateProvider = savedStateProvider;
  }

  public static ManageEditorFactory create(Provider contextProvider,
      Provider<a_2> paymentMethodProvider, Provider<Presenter> configProvider,
      Provider<ViewModelDependencies> customerProvider, Provider<EventReporter> reporterProvider,
      Provider savedStateProvider) {
    return new ManageEditorFactory(contextProvider, paymentMethodProvider, configProvider, customerProvider, reporterProvider, savedStateProvider);
  }

  /**
   * Both context and savedState are typed AnalyticsSource, so swapping them still compiles; only
   * their position keeps them apart, and it must match the c_2 constructor.
   */
  public static c_2 createManageEditor(AnalyticsSource context,
      a_2 paymentMethodMetadata, Presenter config,
      ViewModelDependencies customer, EventReporter reporter, AnalyticsSource savedState) {
    return new c_2(context, paymentMethodMetadata, config, customer, reporter, savedState);
  }

  @Override
  public c_2 get() {
    // Arguments are built in constructor order, and get() is called on exactly four providers, so
    // each call yields a new c_2 with freshly resolved metadata, config, customer dependencies and
    // reporter.
    return createManageEditor(contextProvider, paymentMethodProvider.get(), configProvider.get(), customerProvider.get(), reporterProvider.get(), savedStateProvider);
  }
}
