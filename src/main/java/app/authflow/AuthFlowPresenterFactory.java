/*
 * Adapts AuthFlowViewModelFactory to the AuthFlowPresenter.Factory interface, so a caller holding
 * that interface gets presenters built from freshly resolved dependencies on every call.
 */
package app.authflow;

import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

public final class AuthFlowPresenterFactory implements AuthFlowPresenter.Factory {
  private final AuthFlowViewModelFactory viewModelFactory;

  AuthFlowPresenterFactory(AuthFlowViewModelFactory viewModelFactory) {
    this.viewModelFactory = viewModelFactory;
  }

  @Override
  public AuthFlowPresenter providePresenter(RestingHeartRateData initialState) {
    return viewModelFactory.providePresenter(initialState);
  }

  public static Provider<AuthFlowPresenter.Factory> create(AuthFlowViewModelFactory viewModelFactory) {
    // InstanceFactory wraps this single adapter, so every get() on the returned provider yields
    // the same object.
    return InstanceFactory.create(new AuthFlowPresenterFactory(viewModelFactory));
  }
}
