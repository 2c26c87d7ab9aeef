/*
 * Supplies a raw Set. It passes the PaymentOptionContract.a_2 args to
 * PaymentOptionModule.provideSet and returns the result after Preconditions.e.
 */
package app.di.paymentsheet;

import com.stripe.android.paymentsheet.PaymentOptionContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Set;

/**
 * Declared with the raw Set type, so the compiler checks element types nowhere in this factory.
 */
public final class SetOptionFactory implements Factory<Set> {
    private final PaymentOptionModule module;
    private final Provider<PaymentOptionContract.a_2> argsProvider;

    public SetOptionFactory(PaymentOptionModule paymentOptionModule, Provider<PaymentOptionContract.a_2> argsProvider) {
        this.module = paymentOptionModule;
        this.argsProvider = argsProvider;
    }

    public static SetOptionFactory create(PaymentOptionModule paymentOptionModule, Provider<PaymentOptionContract.a_2> argsProvider) {
        return new SetOptionFactory(paymentOptionModule, argsProvider);
    }

    public static Set provideSet(PaymentOptionModule paymentOptionModule, PaymentOptionContract.a_2 args) {
        return (Set) Preconditions.e(paymentOptionModule.provideSet(args));
    }

    @Override
    public Set get() {
        // The args are resolved on each call before the module runs.
        return provideSet(this.module, this.argsProvider.get());
    }
}
