/*
 * Builds the Repository from four given collaborators by delegating to BuildFlavor.INSTANCE and
 * passing the result through h_2.e.
 */
package app.di.config;

import com.stripe.android.core.utils.DurationProvider;
import com.stripe.android.payments.core.analytics.ErrorReporter;

import repository.Repository;

public abstract class RepositoryModule implements dagger.internal.e_2 {

    /**
     * All four arguments are forwarded unchanged and in the same order, so the DurationProvider
     * goes in the third position.
     */
    public static Repository provideRepository(com.stripe.android.core.networking.c_2 stripeErrorMapper,
                                        com.stripe.android.core.networking.e_2 stripeApiExecutor, DurationProvider stripeApiFactory, ErrorReporter errorReporter) {
        return dagger.internal.h_2.e(BuildFlavor.INSTANCE.provideRepository(stripeErrorMapper, stripeApiExecutor, stripeApiFactory, errorReporter));
    }
}
