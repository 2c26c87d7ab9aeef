/*
 * Creates a new SavedStateSession on each get(), passing it the androidx.lifecycle.x0_2 value that
 * the stored provider returns.
 */
package app.di.viewmodel;

import androidx.lifecycle.x0_2;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SavedStateSessionProvider implements Factory<SavedStateSession> {
    private final Provider<x0_2> delegate;

    public SavedStateSessionProvider(Provider<x0_2> delegate) {
        this.delegate = delegate;
    }

    public static SavedStateSessionProvider create(Provider<x0_2> delegate) {
        return new SavedStateSessionProvider(delegate);
    }

    public static SavedStateSession newInstance(x0_2 handle) {
        return new SavedStateSession(handle);
    }

    @Override
    public SavedStateSession get() {
        // Nothing is cached; two calls yield two distinct SavedStateSession objects.
        return newInstance(this.delegate.get());
    }
}
