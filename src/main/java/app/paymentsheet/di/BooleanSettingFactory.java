/*
 * Wraps PaymentSheetModule's boolean setting as a provider. Every create() call returns the same
 * instance, initialized on first use, and get() fetches the setting from the module each time
 * before boxing it.
 */
package app.paymentsheet.di;

import app.challenge.di.Factory;

public final class BooleanSettingFactory implements Factory {
    public BooleanSettingFactory() {
    }

    public static BooleanSettingFactory create() {
        return Holder.instance;
    }

    public static boolean provideBooleanSetting() {
        return PaymentSheetModule.Companion.provideBooleanSetting();
    }

    @Override
    public Boolean get() {
        return provideBooleanSetting();
    }

    private abstract static class Holder {

        static final BooleanSettingFactory instance = new BooleanSettingFactory();
    }
}
