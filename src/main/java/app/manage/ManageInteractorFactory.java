/*
 * Builds b_2 objects in the embedded manage package from six providers. get() resolves five of
 * them, payment method metadata, config, customer dependencies, the t_2 value and the reporter,
 * and passes the context provider through unresolved. The static createManageInteractor then calls
 * the b_2 constructor in that same order. The static method can also be called directly when the
 * values are already available.
 */
package app.manage;

import app.analytics.AnalyticsSource;
import app.paymentsheet.di.ViewModelDependencies;
import app.presenter.Presenter;
import com.stripe.android.lpmfoundations.paymentmethod.a_2;
import com.stripe.android.paymentelement.embedded.manage.b_2;
import com.stripe.android.paymentsheet.analytics.EventReporter;
import com.stripe.android.paymentsheet.t_2;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ManageInteractorFactory implements Factory<b_2> {
  private final Provider<a_2> paymentMethodProvider;

  private final Provider<Presenter> configProvider;

  private final Provider<ViewModelDependencies> customerProvider;

  /**
   * Resolved on each get() like the other typed providers and passed to b_2 as its fourth
   * argument.
   */
  private final Provider<t_2> sheetProvider;

  private final Provider<EventReporter> reporterProvider;

  // Handed on as the provider itself, not resolved here.
  private final Provider contextProvider;

  public ManageInteractorFactory(
      Provider<a_2> paymentMethodProvider, Provider<Presenter> configProvider,
      Provider<ViewModelDependencies> customerProvider, Provider<t_2> sheetProvider,
      Provider<EventReporter> reporterProvider, Provider contextProvider) {
    this.paymentMethodProvider = paymentMethodProvider;
    this.configProvider = configProvider;
    this.customerProvider = customerProvider;
    this.sheetProvider = sheetProvider;
    this.reporterProvider = reporterProvider;
    this.contextProvider = contextProvider;
  }

  public static ManageInteractorFactory create(
      Provider<a_2> paymentMethodProvider, Provider<Presenter> configProvider,
      Provider<ViewModelDependencies> customerProvider, Provider<t_2> sheetProvider,
      Provider<EventReporter> reporterProvider, Provider contextProvider) {
    return new ManageInteractorFactory(paymentMethodProvider, configProvider, customerProvider, sheetProvider, reporterProvider, contextProvider);
  }

  /**
   * The order must match the b_2 constructor: metadata, config, customer dependencies, t_2 value,
   * reporter, then context.
   */
  public static b_2 createManageInteractor(a_2 paymentMethodMetadata,
      Presenter config, ViewModelDependencies customer, t_2 sheetViewModel,
      EventReporter reporter, AnalyticsSource context) {
    return new b_2(paymentMethodMetadata, config, customer, sheetViewModel, reporter, context);
  }

  @Override
  public b_2 get() {
    // Five get() calls run from left to right. The sixth argument is the stored context provider
    // itself, so every b_2 built here shares that one object.
    return createManageInteractor(paymentMethodProvider.get(), configProvider.get(), customerProvider.get(), sheetProvider.get(), reporterProvider.get(), contextProvider);
  }
}
