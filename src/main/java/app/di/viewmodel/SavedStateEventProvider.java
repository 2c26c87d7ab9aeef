/*
 * Creates a new SavedStateEvent on each get(), wrapping the androidx.lifecycle.x0_2 value that the
 * stored provider returns at that moment.
 */
package app.di.viewmodel;

import androidx.lifecycle.x0_2;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SavedStateEventProvider implements Factory<SavedStateEvent> {
    private final Provider<x0_2> delegate;

    public SavedStateEventProvider(Provider<x0_2> delegate) {
        this.delegate = delegate;
    }

    public static SavedStateEventProvider create(Provider<x0_2> delegate) {
        return new SavedStateEventProvider(delegate);
    }

    public static SavedStateEvent newInstance(x0_2 handle) {
        return new SavedStateEvent(handle);
    }

    @Override
    public SavedStateEvent get() {
        // The provider is queried on each call rather than once at construction.
        return newInstance(this.delegate.get());
    }
}
