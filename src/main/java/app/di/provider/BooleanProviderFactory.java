/*
 * Stateless factory that reads a primitive boolean from BuildFlavor.INSTANCE.provideBoolean.
 * create() returns one shared instance.
 */
package app.di.provider;

import dagger.internal.Factory;

public final class BooleanProviderFactory implements Factory<Boolean> {

    private static abstract class InstanceHolder {
        static final BooleanProviderFactory INSTANCE = new BooleanProviderFactory();
    }

    public static BooleanProviderFactory create() {
        return InstanceHolder.INSTANCE;
    }

    public static boolean provideBoolean() {
        return BuildFlavor.INSTANCE.provideBoolean();
    }

    @Override
    public Boolean get() {
        // Boxing is needed for the Factory<Boolean> contract; Boolean.valueOf reuses the two
        // cached constants.
        return Boolean.valueOf(provideBoolean());
    }
}
