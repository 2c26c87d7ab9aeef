/*
 * The factory stores one provider and keeps no TokenStore; SessionRepositoryFactory also takes a
 * DataSource2 of this type.
 */
package app.injection;

import app.factory.DataSource2;
import app.token.TokenStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Creates the TokenStore from the DataSource2 source through DordeVikModule, resolving
 * that source again on every get() call.
 */
public final class TokenStoreFactory implements Factory {
  private final Provider sessionProvider;

  public TokenStoreFactory(Provider sessionProvider) {
    this.sessionProvider = sessionProvider;
  }

  public static TokenStoreFactory create(Provider sessionProvider) {
    return new TokenStoreFactory(sessionProvider);
  }

  /**
   * Static entry for callers holding a resolved DataSource2; the module result is cast to
   * TokenStore after Preconditions.e, and a binding of the wrong type in get() throws
   * ClassCastException at its cast.
   */
  public static TokenStore provideTokenStore(DataSource2 sessionProvider) {
    return (TokenStore) Preconditions.e(DordeVikModule.INSTANCE.provideTokenStore(sessionProvider));
  }

  @Override
  public TokenStore get() {
    return provideTokenStore((DataSource2) sessionProvider.get());
  }
}
