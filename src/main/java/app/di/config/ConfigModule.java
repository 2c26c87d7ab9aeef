/*
 * Supplies the ConfigSupplier from BuildFlavor.INSTANCE, passed through h_2.e.
 */
package app.di.config;

public abstract class ConfigModule implements dagger.internal.e_2 {

    public static ConfigSupplier provideConfig() {
        return dagger.internal.h_2.e(BuildFlavor.INSTANCE.provideConfig());
    }
}
