/*
 * Supplies a Context. It hands the Application from its provider to
 * PaymentOptionModule.provideContext, then runs the module's result through Preconditions.e before
 * returning it.
 */
package app.di.paymentsheet;

import android.app.Application;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class ContextProviderFactory implements Factory<Context> {
    /**
     * The module instance is fixed at construction; only the Application is looked up on each
     * call.
     */
    private final PaymentOptionModule module;
    private final Provider<Application> applicationProvider;

    public ContextProviderFactory(PaymentOptionModule paymentOptionModule, Provider<Application> applicationProvider) {
        this.module = paymentOptionModule;
        this.applicationProvider = applicationProvider;
    }

    public static ContextProviderFactory create(PaymentOptionModule paymentOptionModule, Provider<Application> applicationProvider) {
        return new ContextProviderFactory(paymentOptionModule, applicationProvider);
    }

    public static Context provideContext(PaymentOptionModule paymentOptionModule, Application application) {
        return (Context) Preconditions.e(paymentOptionModule.provideContext(application));
    }

    @Override
    public Context get() {
        // The Application provider is queried on every get(), and nothing is cached.
        return provideContext(this.module, this.applicationProvider.get());
    }
}
