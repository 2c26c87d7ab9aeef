/*
 * Supplies the raw Set given to the repository and analytics factory, taken from
 * BuildFlavor.INSTANCE.
 */
package app.di.bankaccount;

import java.util.Set;

public abstract class EmptySetModule implements dagger.internal.e_2 {

    public static Set provideSet() {
        return dagger.internal.h_2.e(BuildFlavor.INSTANCE.provideSet());
    }
}
