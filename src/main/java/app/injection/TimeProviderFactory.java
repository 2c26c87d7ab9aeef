/*
 * Supplies a TimeProvider from DordeVikModule with no inputs; create() returns one shared
 * instance, and each get() asks the module again.
 */
package app.injection;

import app.time.TimeProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TimeProviderFactory implements Factory {
  @Override
  public TimeProvider get() {
    return provideTimeProvider();
  }

  public static TimeProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TimeProvider provideTimeProvider() {
    return (TimeProvider) Preconditions.e(DordeVikModule.INSTANCE.provideTimeProvider());
  }

  /**
   * Holder class: INSTANCE is built the first time create() reads it.
   */
  private static abstract class InstanceHolder {
    static final TimeProviderFactory INSTANCE = new TimeProviderFactory();
  }
}
