/*
 * Supplies the Locale from DordeVikModule with no inputs; create() returns one shared instance,
 * and the Locale is returned without a Preconditions.e step.
 */
package app.injection;

import dagger.internal.Factory;

import java.util.Locale;

public final class LocaleFactory implements Factory {
  @Override
  public Locale get() {
    return provideLocale();
  }

  public static LocaleFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Locale provideLocale() {
    return DordeVikModule.INSTANCE.provideLocale();
  }

  private static abstract class InstanceHolder {
    static final LocaleFactory INSTANCE = new LocaleFactory();
  }
}
