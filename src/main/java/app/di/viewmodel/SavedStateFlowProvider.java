/*
 * Creates a new DriveApiClient on each get() from the androidx.lifecycle.x0_2 value the stored
 * provider returns. The factory holds no other state.
 */
package app.di.viewmodel;

import androidx.lifecycle.x0_2;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SavedStateFlowProvider implements Factory<DriveApiClient> {
    private final Provider<x0_2> delegate;

    public SavedStateFlowProvider(Provider<x0_2> delegate) {
        this.delegate = delegate;
    }

    public static SavedStateFlowProvider create(Provider<x0_2> delegate) {
        return new SavedStateFlowProvider(delegate);
    }

    public static DriveApiClient newInstance(x0_2 handle) {
        return new DriveApiClient(handle);
    }

    @Override
    public DriveApiClient get() {
        // Resolution is deferred to this call, so no x0_2 value is fetched at construction.
        return newInstance(this.delegate.get());
    }
}
