/*
 * Runs PaymentSheetModule's registration with a key drawn from the stored provider each time get()
 * is called. Nothing is cached, so repeated get() calls read the key again and register again.
 */
package app.paymentsheet.di;

import app.callbacks.CallbackResult;

import app.challenge.di.Factory;
import dagger.internal.Provider;

public final class RegistrationFactory implements Factory {
    private final Provider keyProvider;

    public RegistrationFactory(Provider keyProvider) {
        this.keyProvider = keyProvider;
    }

    public static RegistrationFactory create(Provider keyProvider) {
        return new RegistrationFactory(keyProvider);
    }

    // Only the module call's side effect is kept; the result is always null.
    public static CallbackResult register(String key) {
        PaymentSheetModule.Companion.register(key);
        return null;
    }

    /**
     * Reads the key afresh on each call, so a provider that returns different keys causes each of
     * them to be registered.
     */
    public CallbackResult registerDefault() {
        register((String) keyProvider.get());
        return null;
    }

    @Override
    public Object get() {
        return registerDefault();
    }
}
