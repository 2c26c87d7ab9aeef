/*
 * Supplies the boolean flag that the bank-account graph passes to StoreModuleFactory. Both get and
 * provideFlag read it from BuildFlavor.INSTANCE, and create hands out one instance that the holder
 * class builds on first use.
 */
package app.di.bankaccount;

public final class BooleanFactory implements dagger.internal.e_2 {

    @Override
    public Boolean get() {
        return provideFlag();
    }

    public static BooleanFactory create() {
        return InstanceHolder.INSTANCE;
    }

    public static boolean provideFlag() {
        return BuildFlavor.INSTANCE.provideFlag();
    }

    private static final class InstanceHolder {
        static final BooleanFactory INSTANCE = new BooleanFactory();
    }
}
