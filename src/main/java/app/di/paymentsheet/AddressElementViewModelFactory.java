/*
 * Produces an AddressLauncher by delegating to a LinkModule. get() resolves a Context and an
 * AddressElementActivityContract.a_2 from their providers and passes both to the module's
 * provideAddressLauncher.
 */
package app.di.paymentsheet;

import android.content.Context;

import com.stripe.android.paymentsheet.addresselement.AddressElementActivityContract;

import dagger.internal.Factory;
import dagger.internal.Provider;

import launcher.AddressLauncher;

public final class AddressElementViewModelFactory implements Factory<AddressLauncher> {
    private final LinkModule module;
    private final Provider<Context> contextProvider;
    private final Provider<AddressElementActivityContract.a_2> argsProvider;

    public AddressElementViewModelFactory(LinkModule linkModule, Provider<Context> contextProvider, Provider<AddressElementActivityContract.a_2> argsProvider) {
        this.module = linkModule;
        this.contextProvider = contextProvider;
        this.argsProvider = argsProvider;
    }

    public static AddressElementViewModelFactory create(LinkModule linkModule, Provider<Context> contextProvider, Provider<AddressElementActivityContract.a_2> argsProvider) {
        return new AddressElementViewModelFactory(linkModule, contextProvider, argsProvider);
    }

    /**
     * Unlike the sibling factories, this returns the module's result unchanged, without passing it
     * through Preconditions.e, so whatever the module returns reaches the caller.
     */
    public static AddressLauncher provideAddressLauncher(LinkModule linkModule, Context context, AddressElementActivityContract.a_2 args) {
        return linkModule.provideAddressLauncher(context, args);
    }

    @Override
    public AddressLauncher get() {
        // On every call the Context is resolved before the args.
        return provideAddressLauncher(this.module, this.contextProvider.get(), this.argsProvider.get());
    }
}
