/*
 * Supplies Settings from ConfigurationModule with no inputs, and create() returns the single
 * shared instance. ApiOptionsFactory and ResourceRepositoryFactory take the Settings type as
 * input.
 */
package app.injection;

import app.core.Settings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SettingsFactory implements Factory {
  @Override
  public Settings get() {
    return provideSettings();
  }

  public static SettingsFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Settings provideSettings() {
    return (Settings) Preconditions.e(ConfigurationModule.INSTANCE.provideSettings());
  }

  /**
   * Holder class, initialized on first access from create().
   */
  private static abstract class InstanceHolder {
    static final SettingsFactory INSTANCE = new SettingsFactory();
  }
}
