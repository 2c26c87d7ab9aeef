/*
 * Creates a new Session2 on each get() from an androidx.lifecycle.x0_2 value and a Store, both
 * fetched from their providers at call time.
 */
package app.di.viewmodel;

import androidx.lifecycle.x0_2;

import dagger.internal.Factory;
import dagger.internal.Provider;

import store.Store;

public final class SavedStateCoordinatorProvider implements Factory<Session2> {
    private final Provider<x0_2> handle;
    /**
     * Handed to Session2 as its second constructor argument, after the x0_2 value.
     */
    private final Provider<Store> analytics;

    public SavedStateCoordinatorProvider(Provider<x0_2> handle, Provider<Store> analytics) {
        this.handle = handle;
        this.analytics = analytics;
    }

    public static SavedStateCoordinatorProvider create(Provider<x0_2> handle, Provider<Store> analytics) {
        return new SavedStateCoordinatorProvider(handle, analytics);
    }

    public static Session2 newInstance(x0_2 handle, Store analytics) {
        return new Session2(handle, analytics);
    }

    @Override
    public Session2 get() {
        // No instance is reused between calls.
        return newInstance(this.handle.get(), this.analytics.get());
    }
}
