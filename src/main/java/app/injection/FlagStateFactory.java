/*
 * Wraps the boolean flag into a Store through DordeVikModule; get() resolves flagProvider on each
 * call.
 */
package app.injection;

import app.core.Store;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class FlagStateFactory implements Factory {
  private final Provider flagProvider;

  public FlagStateFactory(Provider flagProvider) {
    this.flagProvider = flagProvider;
  }

  public static FlagStateFactory create(Provider flagProvider) {
    return new FlagStateFactory(flagProvider);
  }

  public static Store provideFlagState(boolean flagProvider) {
    return (Store) Preconditions.e(DordeVikModule.INSTANCE.provideFlagState(flagProvider));
  }

  @Override
  public Store get() {
    // The Boolean is unboxed to boolean for provideFlagState, so a provider yielding null throws
    // NullPointerException here.
    return provideFlagState((Boolean) flagProvider.get());
  }
}
