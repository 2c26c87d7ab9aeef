/*
 * Dagger factory that builds the DriveApiClient from a Context through AppModule.provideService.
 * Each get resolves the context from its provider and asks the module again, with no caching in
 * this class.
 */
package stripe.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import app.resources.DriveApiClient;

public final class ContextServiceFactory implements Factory<DriveApiClient> {
    private final AppModule module;
    private final Provider contextProvider;

    public ContextServiceFactory(AppModule module, Provider contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static ContextServiceFactory create(AppModule module, Provider contextProvider) {
        return new ContextServiceFactory(module, contextProvider);
    }

    public static DriveApiClient provideService(AppModule module, Context context) {
        return (DriveApiClient) Preconditions.e(module.provideService(context));
    }

    @Override
    public DriveApiClient get() {
        return provideService(module, (Context) contextProvider.get());
    }
}
