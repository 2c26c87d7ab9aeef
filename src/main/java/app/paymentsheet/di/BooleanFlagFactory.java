/*
 * Exposes PaymentSheetModule's boolean flag as a provider: create() hands out one shared instance
 * built on first use, and each get() reads the flag again and boxes it.
 */
package app.paymentsheet.di;

import app.challenge.di.Factory;

public final class BooleanFlagFactory implements Factory {
    public BooleanFlagFactory() {
    }

    public static BooleanFlagFactory create() {
        return Holder.instance;
    }

    public static boolean provideBooleanFlag() {
        return PaymentSheetModule.Companion.provideBooleanFlag();
    }

    @Override
    public Boolean get() {
        return provideBooleanFlag();
    }

    private abstract static class Holder {

        static final BooleanFlagFactory instance = new BooleanFlagFactory();
    }
}
