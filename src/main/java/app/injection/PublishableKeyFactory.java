/*
 * Supplies the publishable key String from the Application through ConfigurationModule; get()
 * resolves the Application on each call and keeps no result.
 */
package app.injection;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class PublishableKeyFactory implements Factory {
  private final Provider applicationProvider;

  public PublishableKeyFactory(Provider applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  public static PublishableKeyFactory create(Provider applicationProvider) {
    return new PublishableKeyFactory(applicationProvider);
  }

  /**
   * Static entry for callers already holding the Application; the module value is cast to String
   * after Preconditions.e.
   */
  public static String providePublishableKey(Application application) {
    return (String) Preconditions.e(ConfigurationModule.INSTANCE.providePublishableKey(application));
  }

  @Override
  public String get() {
    return providePublishableKey((Application) applicationProvider.get());
  }
}
