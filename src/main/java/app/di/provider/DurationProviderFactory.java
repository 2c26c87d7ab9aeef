/*
 * Stateless factory for the DurationProvider returned by
 * BuildFlavor.INSTANCE.provideDurationProvider and passed through Preconditions.e. create() hands
 * out one shared instance.
 */
package app.di.provider;

import com.stripe.android.core.utils.DurationProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DurationProviderFactory implements Factory<DurationProvider> {

    /**
     * Initialized on the first create() call, so the shared factory is built lazily and only once.
     */
    private static abstract class InstanceHolder {
        static final DurationProviderFactory INSTANCE = new DurationProviderFactory();
    }

    public static DurationProviderFactory create() {
        return InstanceHolder.INSTANCE;
    }

    public static DurationProvider provideDurationProvider() {
        return (DurationProvider) Preconditions.e(BuildFlavor.INSTANCE.provideDurationProvider());
    }

    @Override
    public DurationProvider get() {
        return provideDurationProvider();
    }
}
