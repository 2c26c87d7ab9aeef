/*
 * Factory that, on each get(), asks the stored LinkModule for a raw Set through provideSet and
 * returns it after Preconditions.e. Nothing is cached, and the module is fixed at construction.
 */
package app.di.paymentsheet;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Set;

public final class SetProviderModule implements Factory<Set> {
    private final LinkModule module;

    public SetProviderModule(LinkModule linkModule) {
        this.module = linkModule;
    }

    public static SetProviderModule create(LinkModule linkModule) {
        return new SetProviderModule(linkModule);
    }

    public static Set provideSet(LinkModule linkModule) {
        return (Set) Preconditions.e(linkModule.provideSet());
    }

    @Override
    public Set get() {
        return provideSet(this.module);
    }
}
