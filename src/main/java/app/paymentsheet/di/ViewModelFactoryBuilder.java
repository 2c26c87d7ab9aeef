/*
 * Builds a new PaymentViewModel on each get() from six providers: a SheetRepository,
 * ViewModelDependencies, a ViewModelBuilderFactory, an x0_2 store owner, a String key and a
 * StateHolder. Every provider is read at get() time in constructor order, so whether those inputs
 * are shared depends on the providers. newInstance builds the view model directly from values that
 * are already resolved.
 */
package app.paymentsheet.di;

import androidx.lifecycle.x0_2;

import app.link.account.SheetRepository;
import app.state.StateHolder;
import app.viewmodel.ViewModelBuilder;

import app.challenge.di.Factory;
import dagger.internal.Provider;

public final class ViewModelFactoryBuilder implements Factory {
    private final Provider repositoryProvider;

    /**
     * Its value is cast to ViewModelDependencies in get(), whatever the field name suggests.
     */
    private final Provider presenterProvider;

    /**
     * Its value is cast to ViewModelBuilder.ViewModelBuilderFactory in get().
     */
    private final Provider sourceProvider;

    private final Provider storeOwnerProvider;

    private final Provider keyProvider;

    private final Provider handleProvider;

    public ViewModelFactoryBuilder(Provider repositoryProvider, Provider presenterProvider, Provider sourceProvider, Provider storeOwnerProvider, Provider keyProvider, Provider handleProvider) {
        this.repositoryProvider = repositoryProvider;
        this.presenterProvider = presenterProvider;
        this.sourceProvider = sourceProvider;
        this.storeOwnerProvider = storeOwnerProvider;
        this.keyProvider = keyProvider;
        this.handleProvider = handleProvider;
    }

    public static ViewModelFactoryBuilder create(Provider repositoryProvider, Provider presenterProvider, Provider sourceProvider, Provider storeOwnerProvider, Provider keyProvider, Provider handleProvider) {
        return new ViewModelFactoryBuilder(repositoryProvider, presenterProvider, sourceProvider, storeOwnerProvider, keyProvider, handleProvider);
    }

    public static PaymentViewModel newInstance(SheetRepository repository, ViewModelDependencies presenter, ViewModelBuilder.ViewModelBuilderFactory source, x0_2 storeOwner, String key, StateHolder handle) {
        return new PaymentViewModel(repository, presenter, source, storeOwner, key, handle);
    }

    @Override
    public PaymentViewModel get() {
        // A provider returning the wrong type fails at its cast with ClassCastException, before
        // any view model is constructed.
        return newInstance((SheetRepository) repositoryProvider.get(), (ViewModelDependencies) presenterProvider.get(), (ViewModelBuilder.ViewModelBuilderFactory) sourceProvider.get(), (x0_2) storeOwnerProvider.get(), (String) keyProvider.get(), (StateHolder) handleProvider.get());
    }
}
