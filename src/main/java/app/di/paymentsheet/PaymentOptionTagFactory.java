/*
 * Supplies a String tag. It passes the PaymentOptionContract.a_2 args from the stored provider to
 * PaymentOptionModule.provideTag and returns the result after Preconditions.e.
 */
package app.di.paymentsheet;

import com.stripe.android.paymentsheet.PaymentOptionContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Bound as Factory<String>, so the type alone does not tell this apart from
 * PaymentSheetTagFactory. Which one an injection site receives is decided by the wiring that uses
 * it.
 */
public final class PaymentOptionTagFactory implements Factory<String> {
    private final PaymentOptionModule module;
    private final Provider<PaymentOptionContract.a_2> argsProvider;

    public PaymentOptionTagFactory(PaymentOptionModule paymentOptionModule, Provider<PaymentOptionContract.a_2> argsProvider) {
        this.module = paymentOptionModule;
        this.argsProvider = argsProvider;
    }

    public static PaymentOptionTagFactory create(PaymentOptionModule paymentOptionModule, Provider<PaymentOptionContract.a_2> argsProvider) {
        return new PaymentOptionTagFactory(paymentOptionModule, argsProvider);
    }

    public static String provideTag(PaymentOptionModule paymentOptionModule, PaymentOptionContract.a_2 args) {
        return (String) Preconditions.e(paymentOptionModule.provideTag(args));
    }

    @Override
    public String get() {
        return provideTag(this.module, this.argsProvider.get());
    }
}
