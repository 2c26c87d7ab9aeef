/*
 * Supplies an Integer request code by passing the PaymentSheetContract.a_2 args from the stored
 * provider to PaymentSheetModule.provideRequestCode.
 */
package app.di.paymentsheet;

import com.stripe.android.paymentsheet.PaymentSheetContract;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PaymentSheetRequestCodeFactory implements Factory<Integer> {
    private final PaymentSheetModule module;
    private final Provider<PaymentSheetContract.a_2> argsProvider;

    public PaymentSheetRequestCodeFactory(PaymentSheetModule paymentSheetModule, Provider<PaymentSheetContract.a_2> argsProvider) {
        this.module = paymentSheetModule;
        this.argsProvider = argsProvider;
    }

    public static PaymentSheetRequestCodeFactory create(PaymentSheetModule paymentSheetModule, Provider<PaymentSheetContract.a_2> argsProvider) {
        return new PaymentSheetRequestCodeFactory(paymentSheetModule, argsProvider);
    }

    public static Integer provideRequestCode(PaymentSheetModule paymentSheetModule, PaymentSheetContract.a_2 args) {
        // The module's Integer is returned unchanged, with no Preconditions.e step, unlike the tag
        // factory that is built from the same module and args.
        return paymentSheetModule.provideRequestCode(args);
    }

    @Override
    public Integer get() {
        // The args are fetched on each call, and the caller receives the boxed Integer.
        return provideRequestCode(this.module, this.argsProvider.get());
    }
}
