/*
 * Creates a new SavedStateStore on each get() from an androidx.lifecycle.x0_2 value and a Store,
 * both resolved from their providers at call time.
 */
package app.di.viewmodel;

import androidx.lifecycle.x0_2;

import dagger.internal.Factory;
import dagger.internal.Provider;

import store.Store;

public final class SavedStateStoreProvider implements Factory<SavedStateStore> {
    private final Provider<x0_2> handle;
    private final Provider<Store> analytics;

    public SavedStateStoreProvider(Provider<x0_2> handle, Provider<Store> analytics) {
        this.handle = handle;
        this.analytics = analytics;
    }

    public static SavedStateStoreProvider create(Provider<x0_2> handle, Provider<Store> analytics) {
        return new SavedStateStoreProvider(handle, analytics);
    }

    /**
     * The arguments go to the SavedStateStore constructor in the same order, the handle first and
     * then the Store.
     */
    public static SavedStateStore newInstance(x0_2 handle, Store analytics) {
        return new SavedStateStore(handle, analytics);
    }

    @Override
    public SavedStateStore get() {
        return newInstance(this.handle.get(), this.analytics.get());
    }
}
