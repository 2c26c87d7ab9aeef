/*
 * Creates a new SavedStateViewModel on each get(), passing it the androidx.lifecycle.x0_2 value
 * that the stored provider returns at that moment.
 */
package app.di.viewmodel;

import androidx.lifecycle.x0_2;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SavedStateViewModelProvider implements Factory<SavedStateViewModel> {
    private final Provider<x0_2> delegate;

    public SavedStateViewModelProvider(Provider<x0_2> delegate) {
        this.delegate = delegate;
    }

    public static SavedStateViewModelProvider create(Provider<x0_2> delegate) {
        return new SavedStateViewModelProvider(delegate);
    }

    public static SavedStateViewModel newInstance(x0_2 handle) {
        return new SavedStateViewModel(handle);
    }

    @Override
    public SavedStateViewModel get() {
        // The provider is consulted on each call, and no instance is kept.
        return newInstance(this.delegate.get());
    }
}
