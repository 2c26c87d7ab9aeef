/*
 * Creates a new ViewModelDependencies around the x0_2 value from the stored owner provider on each
 * get(). newInstance builds one directly from an owner, and create() returns a new factory per
 * call.
 */
package app.paymentsheet.di;

import androidx.lifecycle.x0_2;

import app.challenge.di.Factory;
import dagger.internal.Provider;

public final class ViewModelOwnerFactory implements Factory {
    private final Provider ownerProvider;

    public ViewModelOwnerFactory(Provider ownerProvider) {
        this.ownerProvider = ownerProvider;
    }

    public static ViewModelOwnerFactory create(Provider ownerProvider) {
        return new ViewModelOwnerFactory(ownerProvider);
    }

    public static ViewModelDependencies newInstance(x0_2 owner) {
        return new ViewModelDependencies(owner);
    }

    @Override
    public ViewModelDependencies get() {
        return newInstance((x0_2) ownerProvider.get());
    }
}
