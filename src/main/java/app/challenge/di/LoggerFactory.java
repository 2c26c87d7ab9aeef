/*
 * Obtains an EventTimeProvider from ChallengeModule's companion for a given ConfirmationConfig,
 * throwing NullPointerException if the module yields null.
 */
package app.challenge.di;

import app.timing.EventTimeProvider;
import app.webview.ConfirmationConfig;

import app.challenge.di.Factory;
import dagger.internal.Preconditions;

public abstract class LoggerFactory implements Factory {

    public static EventTimeProvider provideLogger(ConfirmationConfig confirmationConfig) {
        return (EventTimeProvider) Preconditions.checkNotNullFromProvides(ChallengeModule.Companion.provideLogger(confirmationConfig));
    }
}
