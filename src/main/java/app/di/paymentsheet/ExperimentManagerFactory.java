/*
 * Builds an ExperimentManager through AddressModule.provideExperimentManager. It feeds that method
 * the com.stripe.android.common.analytics.experiment.a_2 value resolved from the stored provider
 * and runs the module's result through Preconditions.e.
 */
package app.di.paymentsheet;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import experiment.ExperimentManager;

public final class ExperimentManagerFactory implements Factory<ExperimentManager> {
    private final AddressModule module;
    /**
     * Resolved lazily: get() is called on this provider only when the factory's own get() runs,
     * once per call.
     */
    private final Provider<com.stripe.android.common.analytics.experiment.a_2> experimentProvider;

    public ExperimentManagerFactory(AddressModule addressModule, Provider<com.stripe.android.common.analytics.experiment.a_2> experimentProvider) {
        this.module = addressModule;
        this.experimentProvider = experimentProvider;
    }

    public static ExperimentManagerFactory create(AddressModule addressModule, Provider<com.stripe.android.common.analytics.experiment.a_2> experimentProvider) {
        return new ExperimentManagerFactory(addressModule, experimentProvider);
    }

    /**
     * Static, so a caller that already holds the module and the value can skip the provider.
     */
    public static ExperimentManager provideExperimentManager(AddressModule addressModule, com.stripe.android.common.analytics.experiment.a_2 experiment) {
        return (ExperimentManager) Preconditions.e(addressModule.provideExperimentManager(experiment));
    }

    @Override
    public ExperimentManager get() {
        return provideExperimentManager(this.module, this.experimentProvider.get());
    }
}
