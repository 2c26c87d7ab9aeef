/*
 * Builds a SleepPeriod from four dependencies: a RemoteApiClient, a SessionStore, a Logger and a
 * com.stripe.android.core.networking.m_2.b_2 value. Each get() resolves all four providers and
 * constructs a new instance through the static newInstance.
 */
package app.di.viewmodel;

import dagger.internal.Factory;
import dagger.internal.Provider;

import log.Logger;

import remote.RemoteApiClient;

import session.SessionStore;

public final class PaymentRequestFactory implements Factory<SleepPeriod> {
    private final Provider<RemoteApiClient> apiClient;
    private final Provider<SessionStore> sessionStore;
    private final Provider<Logger> logger;
    /**
     * This value reaches the SleepPeriod constructor as its fourth argument, where it is named
     * options.
     */
    private final Provider<com.stripe.android.core.networking.m_2.b_2> networkBuilder;

    public PaymentRequestFactory(Provider<RemoteApiClient> apiClient, Provider<SessionStore> sessionStore, Provider<Logger> logger, Provider<com.stripe.android.core.networking.m_2.b_2> networkBuilder) {
        this.apiClient = apiClient;
        this.sessionStore = sessionStore;
        this.logger = logger;
        this.networkBuilder = networkBuilder;
    }

    public static PaymentRequestFactory create(Provider<RemoteApiClient> apiClient, Provider<SessionStore> sessionStore, Provider<Logger> logger, Provider<com.stripe.android.core.networking.m_2.b_2> networkBuilder) {
        return new PaymentRequestFactory(apiClient, sessionStore, logger, networkBuilder);
    }

    /**
     * The argument order matches the SleepPeriod constructor. All four types differ, so a
     * misordering fails to compile.
     */
    public static SleepPeriod newInstance(RemoteApiClient remoteApiClient, SessionStore sessionStore, Logger logger, com.stripe.android.core.networking.m_2.b_2 options) {
        return new SleepPeriod(remoteApiClient, sessionStore, logger, options);
    }

    @Override
    public SleepPeriod get() {
        // The providers are resolved left to right on each call.
        return newInstance(this.apiClient.get(), this.sessionStore.get(), this.logger.get(), this.networkBuilder.get());
    }
}
