/*
 * Factory whose get() resolves Settings from settingsProvider on every call and passes it to the
 * static provideApiOptions, so each call yields whatever DordeVikModule returns for the current
 * Settings.
 */
package app.injection;

import app.core.Settings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Turns Settings into the b_2 options value through DordeVikModule.
 * CheckoutViewModelFactory, AuthorizationFactory and SharedViewModelFactory take that same type.
 */
public final class ApiOptionsFactory implements Factory {
  private final Provider settingsProvider;

  public ApiOptionsFactory(Provider settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  public static ApiOptionsFactory create(Provider settingsProvider) {
    return new ApiOptionsFactory(settingsProvider);
  }

  /**
   * The parameter holds a resolved Settings value despite its Provider-style name, and the result
   * is cast to b_2 after Preconditions.e.
   */
  public static com.stripe.android.core.networking.m_2.b_2 provideApiOptions(Settings settingsProvider) {
    return (com.stripe.android.core.networking.m_2.b_2) Preconditions.e(
        DordeVikModule.INSTANCE.provideApiOptions(settingsProvider));
  }

  @Override
  public com.stripe.android.core.networking.m_2.b_2 get() {
    return provideApiOptions((Settings) settingsProvider.get());
  }
}
