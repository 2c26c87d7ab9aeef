/*
 * Builds e_2 objects. get() resolves the four providers and passes the results to
 * newManageCoordinator, which calls the e_2 constructor in a fixed order: config, payment method
 * metadata, interactor factory, form provider. The static method builds the same object from
 * values already in hand.
 */
package app.manage;

import app.presenter.Presenter;
import com.stripe.android.lpmfoundations.paymentmethod.a_2;
import com.stripe.android.paymentelement.embedded.manage.e_2;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ManageCoordinatorFactory implements Factory<e_2> {
  private final Provider<Presenter> configProvider;

  private final Provider<a_2> paymentMethodProvider;

  /**
   * Supplies a factory object, not an interactor, so e_2 can call createUpdateInteractor later
   * with whatever b_2 state it has at that point.
   */
  private final Provider<UpdateInteractorFactory> interactorFactoryProvider;

  private final Provider<VerticalModeFormProvider> verticalProvider;

  public ManageCoordinatorFactory(Provider<Presenter> configProvider,
      Provider<a_2> paymentMethodProvider,
      Provider<UpdateInteractorFactory> interactorFactoryProvider,
      Provider<VerticalModeFormProvider> verticalProvider) {
    this.configProvider = configProvider;
    this.paymentMethodProvider = paymentMethodProvider;
    this.interactorFactoryProvider = interactorFactoryProvider;
    this.verticalProvider = verticalProvider;
  }

  public static ManageCoordinatorFactory create(Provider<Presenter> configProvider,
      Provider<a_2> paymentMethodProvider,
      Provider<UpdateInteractorFactory> interactorFactoryProvider,
      Provider<VerticalModeFormProvider> verticalProvider) {
    return new ManageCoordinatorFactory(configProvider, paymentMethodProvider, interactorFactoryProvider, verticalProvider);
  }

  public static e_2 newManageCoordinator(Presenter config,
      a_2 paymentMethodMetadata, UpdateInteractorFactory interactorFactory,
      VerticalModeFormProvider formProvider) {
    return new e_2(config, paymentMethodMetadata, interactorFactory, formProvider);
  }

  @Override
  public e_2 get() {
    // No caching happens here, so each get() builds a new e_2 after resolving the providers left
    // to right.
    return newManageCoordinator(configProvider.get(), paymentMethodProvider.get(), interactorFactoryProvider.get(), verticalProvider.get());
  }
}
