/*
 * Creates a new AuthToken on each get() from the androidx.lifecycle.x0_2 value that the stored
 * provider supplies at call time.
 */
package app.di.viewmodel;

import androidx.lifecycle.x0_2;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SavedStateRouteProvider implements Factory<AuthToken> {
    private final Provider<x0_2> delegate;

    public SavedStateRouteProvider(Provider<x0_2> delegate) {
        this.delegate = delegate;
    }

    public static SavedStateRouteProvider create(Provider<x0_2> delegate) {
        return new SavedStateRouteProvider(delegate);
    }

    /**
     * Static form for callers that already hold the x0_2 value.
     */
    public static AuthToken newInstance(x0_2 handle) {
        return new AuthToken(handle);
    }

    @Override
    public AuthToken get() {
        return newInstance(this.delegate.get());
    }
}
