/*
 * Static helper that obtains a Context for an Application from BuildFlavor.INSTANCE.provideContext
 * and returns it after Preconditions.e.
 */
package app.di.provider;

import android.app.Application;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class ContextModule implements Factory<Context> {
    public static Context provideContext(Application application) {
        return (Context) Preconditions.e(BuildFlavor.INSTANCE.provideContext(application));
    }
}
