/*
 * Dagger factory that builds a new com.stripe.android.challenge.confirmation.f_2 on each get()
 * call from three providers. handlerProvider must yield an EventTimeProvider, setProvider a Set
 * and paramsProvider a Logger2, matching the order of the constructor arguments. create is a
 * static alias for the constructor.
 */
package app.webview;

import dagger.internal.Provider;

import java.util.Set;

import execution.Logger2;

import functions.EventTimeProvider;

public final class ChallengeConfirmationFactory implements dagger.internal.Factory {
    private final Provider handlerProvider;
    private final Provider setProvider;
    private final Provider paramsProvider;

    public ChallengeConfirmationFactory(Provider handlerProvider, Provider setProvider, Provider paramsProvider) {
        this.handlerProvider = handlerProvider;
        this.setProvider = setProvider;
        this.paramsProvider = paramsProvider;
    }

    public static ChallengeConfirmationFactory create(Provider handlerProvider, Provider setProvider, Provider paramsProvider) {
        return new ChallengeConfirmationFactory(handlerProvider, setProvider, paramsProvider);
    }

    public static com.stripe.android.challenge.confirmation.f_2 newInstance(EventTimeProvider eventTimeProvider, Set set, Logger2 logger2) {
        return new com.stripe.android.challenge.confirmation.f_2(eventTimeProvider, set, logger2);
    }

    @Override
    public com.stripe.android.challenge.confirmation.f_2 get() {
        // The Set cast is raw, so its elements are not checked here. A provider that yields the
        // wrong type fails with ClassCastException on this line.
        return newInstance((EventTimeProvider) this.handlerProvider.get(), (Set) this.setProvider.get(), (Logger2) this.paramsProvider.get());
    }
}
