/*
 * Stateless factory returning the raw Set from CommonModule.INSTANCE.provideSet after
 * Preconditions.e.
 */
package app.di.paymentsheet;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Set;

public final class SetProviderFactory implements Factory<Set> {

    /**
     * Loaded on the first create() call, so the shared instance is built once, lazily.
     */
    private static abstract class InstanceHolder {
        static final SetProviderFactory INSTANCE = new SetProviderFactory();
    }

    public static SetProviderFactory create() {
        return InstanceHolder.INSTANCE;
    }

    public static Set provideSet() {
        return (Set) Preconditions.e(CommonModule.INSTANCE.provideSet());
    }

    @Override
    public Set get() {
        return provideSet();
    }
}
