/*
 * Produces a com.stripe.android.lpmfoundations.paymentmethod.a_2 from PaymentOptionContract.a_2
 * args by calling PaymentOptionModule.provideMetadata and passing the module's result through
 * Preconditions.e.
 */
package app.di.paymentsheet;

import com.stripe.android.paymentsheet.PaymentOptionContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class PaymentMethodMetadataFactory implements Factory<com.stripe.android.lpmfoundations.paymentmethod.a_2> {
    private final PaymentOptionModule module;
    /**
     * PaymentOptionTagFactory and SetOptionFactory use the same provider type; each reads the same
     * kind of args and delegates to the same module.
     */
    private final Provider<PaymentOptionContract.a_2> argsProvider;

    public PaymentMethodMetadataFactory(PaymentOptionModule paymentOptionModule, Provider<PaymentOptionContract.a_2> argsProvider) {
        this.module = paymentOptionModule;
        this.argsProvider = argsProvider;
    }

    public static PaymentMethodMetadataFactory create(PaymentOptionModule paymentOptionModule, Provider<PaymentOptionContract.a_2> argsProvider) {
        return new PaymentMethodMetadataFactory(paymentOptionModule, argsProvider);
    }

    /**
     * Static variant for callers that already hold the module and the resolved args.
     */
    public static com.stripe.android.lpmfoundations.paymentmethod.a_2 provideMetadata(PaymentOptionModule paymentOptionModule, PaymentOptionContract.a_2 args) {
        return (com.stripe.android.lpmfoundations.paymentmethod.a_2) Preconditions.e(paymentOptionModule.provideMetadata(args));
    }

    @Override
    public com.stripe.android.lpmfoundations.paymentmethod.a_2 get() {
        // The args are resolved on each call, so successive get() calls can yield different
        // results.
        return provideMetadata(this.module, this.argsProvider.get());
    }
}
