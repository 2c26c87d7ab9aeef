/*
 * Provides an ApiManager built by PaymentSheetModule's companion from a Context. Unlike the
 * holder-based factories in this package, each instance keeps its own context provider. get()
 * reads that provider and calls the module anew every time, rejecting a null result with
 * NullPointerException.
 */
package app.paymentsheet.di;

import android.content.Context;

import app.resources.ApiManager;

import app.challenge.di.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class ApiManagerFactory implements Factory {
    private final Provider contextProvider;

    public ApiManagerFactory(Provider contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static ApiManagerFactory create(Provider contextProvider) {
        return new ApiManagerFactory(contextProvider);
    }

    public static ApiManager provideApiManager(Context context) {
        return (ApiManager) Preconditions.checkNotNullFromProvides(PaymentSheetModule.Companion.provideApiManager(context));
    }

    @Override
    public ApiManager get() {
        return provideApiManager((Context) contextProvider.get());
    }
}
