/*
 * Maps the Application to the Context used by the bank-account graph, delegating to
 * BuildFlavor.INSTANCE and passing the result through h_2.e.
 */
package app.di.bankaccount;

import android.app.Application;
import android.content.Context;

public abstract class ContextModule implements dagger.internal.e_2 {

    public static Context provideContext(Application application) {
        return dagger.internal.h_2.e(BuildFlavor.INSTANCE.provideContext(application));
    }
}
