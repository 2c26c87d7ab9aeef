/*
 * Supplies a String tag for the payment sheet. It hands the PaymentSheetContract.a_2 args to
 * PaymentSheetModule.provideTag and passes the result through Preconditions.e.
 */
package app.di.paymentsheet;

import com.stripe.android.paymentsheet.PaymentSheetContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class PaymentSheetTagFactory implements Factory<String> {
    private final PaymentSheetModule module;
    /**
     * PaymentSheetRequestCodeFactory uses the same provider type, so both factories derive their
     * values from the same kind of args through one module.
     */
    private final Provider<PaymentSheetContract.a_2> argsProvider;

    public PaymentSheetTagFactory(PaymentSheetModule paymentSheetModule, Provider<PaymentSheetContract.a_2> argsProvider) {
        this.module = paymentSheetModule;
        this.argsProvider = argsProvider;
    }

    public static PaymentSheetTagFactory create(PaymentSheetModule paymentSheetModule, Provider<PaymentSheetContract.a_2> argsProvider) {
        return new PaymentSheetTagFactory(paymentSheetModule, argsProvider);
    }

    public static String provideTag(PaymentSheetModule paymentSheetModule, PaymentSheetContract.a_2 args) {
        return (String) Preconditions.e(paymentSheetModule.provideTag(args));
    }

    @Override
    public String get() {
        // Nothing is cached; each call resolves the args again.
        return provideTag(this.module, this.argsProvider.get());
    }
}
