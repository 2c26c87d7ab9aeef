/*
 * Dagger factory that turns the Application from its provider into a Context through
 * AppModule.provideContext. Each get resolves the application again and passes the module's result
 * through Preconditions.e before returning it.
 */
package stripe.di;

import android.app.Application;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class ApplicationContextFactory implements Factory<Context> {
    private final AppModule module;
    private final Provider applicationProvider;

    public ApplicationContextFactory(AppModule module, Provider applicationProvider) {
        this.module = module;
        this.applicationProvider = applicationProvider;
    }

    public static ApplicationContextFactory create(AppModule module, Provider applicationProvider) {
        return new ApplicationContextFactory(module, applicationProvider);
    }

    public static Context provideContext(AppModule module, Application application) {
        return (Context) Preconditions.e(module.provideContext(application));
    }

    @Override
    public Context get() {
        // The provider is untyped, so its value is cast to Application before the module is
        // called.
        return provideContext(module, (Application) applicationProvider.get());
    }
}
