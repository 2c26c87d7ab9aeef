/*
 * Combines a ConfigSupplier and a Repository into a ConfigFlow through BuildFlavor.INSTANCE, then
 * passes the result through h_2.e.
 */
package app.di.config;

import repository.Repository;

public abstract class FlowModule implements dagger.internal.e_2 {

    public static ConfigFlow provideFlow(ConfigSupplier configSupplier, Repository repository) {
        return dagger.internal.h_2.e(BuildFlavor.INSTANCE.provideFlow(configSupplier, repository));
    }
}
