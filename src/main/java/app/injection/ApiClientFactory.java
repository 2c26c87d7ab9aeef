/*
 * Supplies the c_2 value: get() resolves the q_2 input from applicationProvider and hands it to
 * DordeVikModule through the static provideApiClient, keeping no result between calls.
 */
package app.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class ApiClientFactory implements Factory {
  private final Provider applicationProvider;

  public ApiClientFactory(Provider applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  public static ApiClientFactory create(Provider applicationProvider) {
    return new ApiClientFactory(applicationProvider);
  }

  /**
   * Despite its name, the parameter is an already resolved q_2 value, not a provider or an
   * Application.
   */
  public static com.stripe.android.core.networking.c_2 provideApiClient(
      com.stripe.android.core.networking.q_2 applicationProvider) {
    return (com.stripe.android.core.networking.c_2) Preconditions.e(
        DordeVikModule.INSTANCE.provideApiClient(applicationProvider));
  }

  @Override
  public com.stripe.android.core.networking.c_2 get() {
    return provideApiClient((com.stripe.android.core.networking.q_2) applicationProvider.get());
  }
}
