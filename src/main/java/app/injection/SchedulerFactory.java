/*
 * Supplies a Scheduler from DordeVikModule with no inputs, so create() always returns the single
 * instance held by InstanceHolder.
 */
package app.injection;

import app.scheduling.Scheduler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SchedulerFactory implements Factory {
  @Override
  public Scheduler get() {
    return provideScheduler();
  }

  public static SchedulerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Each call asks the module again; the result is cast after Preconditions.e.
   */
  public static Scheduler provideScheduler() {
    return (Scheduler) Preconditions.e(DordeVikModule.INSTANCE.provideScheduler());
  }

  private static abstract class InstanceHolder {
    static final SchedulerFactory INSTANCE = new SchedulerFactory();
  }
}
