/*
 * Exposes the Set returned by PaymentSheetModule's companion as a provider. create() returns one
 * shared instance built on first use by its holder, and each get() fetches the set from the module
 * again, failing on null.
 */
package app.paymentsheet.di;

import java.util.Set;

import app.challenge.di.Factory;
import dagger.internal.Preconditions;

public final class ProvidedSetFactory implements Factory {
    public ProvidedSetFactory() {
    }

    public static ProvidedSetFactory create() {
        return Holder.instance;
    }

    public static Set provideSet() {
        return (Set) Preconditions.checkNotNullFromProvides(PaymentSheetModule.Companion.provideSet());
    }

    @Override
    public Set get() {
        return provideSet();
    }

    private abstract static class Holder {

        static final ProvidedSetFactory instance = new ProvidedSetFactory();
    }
}
