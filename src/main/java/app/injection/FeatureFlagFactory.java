/*
 * Supplies the boolean feature flag from ConfigurationModule, and get() boxes it to Boolean. It
 * has no inputs, so create() hands back one shared instance.
 */
package app.injection;

import dagger.internal.Factory;

public final class FeatureFlagFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provideFeatureFlag();
  }

  public static FeatureFlagFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provideFeatureFlag() {
    return ConfigurationModule.INSTANCE.provideFeatureFlag();
  }

  private static abstract class InstanceHolder {
    static final FeatureFlagFactory INSTANCE = new FeatureFlagFactory();
  }
}
