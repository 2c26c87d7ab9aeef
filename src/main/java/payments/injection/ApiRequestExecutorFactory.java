/*
 * Dagger factory for the i_2 instance: get() pulls a context, a logger and a store from their
 * providers and hands them to the create method on ApiRequestExecutorModule's companion. Nothing
 * is cached here, so each get() repeats the module call.
 */
package payments.injection;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import logging.Logger2;

import storage.Store;

public final class ApiRequestExecutorFactory implements Factory {
  private final Provider<Context> contextProvider;

  private final Provider<Logger2> loggerProvider;

  private final Provider<Store> storeProvider;

  public ApiRequestExecutorFactory(Provider<Context> contextProvider, Provider<Logger2> loggerProvider,
      Provider<Store> storeProvider) {
    this.contextProvider = contextProvider;
    this.loggerProvider = loggerProvider;
    this.storeProvider = storeProvider;
  }

  public static ApiRequestExecutorFactory create(Provider<Context> contextProvider,
      Provider<Logger2> loggerProvider, Provider<Store> storeProvider) {
    return new ApiRequestExecutorFactory(contextProvider, loggerProvider, storeProvider);
  }

  public static com.stripe.android.core.networking.i_2 newInstance(Context context, Logger2 logger, Store store) {
    // checkNotNullFromProvides throws NullPointerException if the module returns null, so callers
    // never receive a null result.
    return Preconditions.checkNotNullFromProvides(ApiRequestExecutorModule.Companion.create(context, logger, store));
  }

  @Override
  public com.stripe.android.core.networking.i_2 get() {
    // Arguments are resolved in context, logger, store order, each from its own provider.
    return newInstance(this.contextProvider.get(), this.loggerProvider.get(), this.storeProvider.get());
  }
}
