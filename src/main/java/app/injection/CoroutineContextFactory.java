/*
 * Despite its name, supplies a Logger2 from DordeVikModule's provideCoroutineContext. It needs no
 * inputs, so one shared factory instance serves every caller.
 */
package app.injection;

import app.logging.Logger2;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CoroutineContextFactory implements Factory {
  @Override
  public Logger2 get() {
    return provideCoroutineContext();
  }

  public static CoroutineContextFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Logger2 provideCoroutineContext() {
    return (Logger2) Preconditions.e(DordeVikModule.INSTANCE.provideCoroutineContext());
  }

  /**
   * Holder class: INSTANCE is created when create() first touches it.
   */
  private static abstract class InstanceHolder {
    static final CoroutineContextFactory INSTANCE = new CoroutineContextFactory();
  }
}
