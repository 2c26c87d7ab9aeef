/*
 * Obtains the analytics Set from ChallengeModule's companion for a ConfirmationConfig, throwing
 * NullPointerException instead of returning null.
 */
package app.challenge.di;

import java.util.Set;

import app.webview.ConfirmationConfig;

import app.challenge.di.Factory;
import dagger.internal.Preconditions;

public abstract class AnalyticsSetFactory implements Factory {

    public static Set provideAnalyticsSet(ConfirmationConfig confirmationConfig) {
        return (Set) Preconditions.checkNotNullFromProvides(ChallengeModule.Companion.provideAnalyticsSet(confirmationConfig));
    }
}
