/*
 * Produces a Presenter through PaymentSheetModule's companion from an x0_2 owner,
 * ViewModelDependencies and a CoroutineScopeProvider. Each factory keeps one provider per input
 * and passes the three current values to providePresenter, which rejects a null module result.
 */
package app.paymentsheet.di;

import androidx.lifecycle.x0_2;

import app.coroutines.CoroutineScopeProvider;
import app.ui.Presenter;

import app.challenge.di.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class PresenterFactory implements Factory {
    private final Provider ownerProvider;

    private final Provider dependencyProvider;

    private final Provider scopeProvider;

    public PresenterFactory(Provider ownerProvider, Provider dependencyProvider, Provider scopeProvider) {
        this.ownerProvider = ownerProvider;
        this.dependencyProvider = dependencyProvider;
        this.scopeProvider = scopeProvider;
    }

    public static PresenterFactory create(Provider ownerProvider, Provider dependencyProvider, Provider scopeProvider) {
        return new PresenterFactory(ownerProvider, dependencyProvider, scopeProvider);
    }

    public static Presenter providePresenter(x0_2 owner, ViewModelDependencies dependency, CoroutineScopeProvider scope) {
        return (Presenter) Preconditions.checkNotNullFromProvides(PaymentSheetModule.Companion.providePresenter(owner, dependency, scope));
    }

    @Override
    public Presenter get() {
        // The providers are read on every call, in owner, dependency, scope order, and each value
        // is cast; a value of the wrong type fails here with ClassCastException.
        return providePresenter((x0_2) ownerProvider.get(), (ViewModelDependencies) dependencyProvider.get(), (CoroutineScopeProvider) scopeProvider.get());
    }
}
