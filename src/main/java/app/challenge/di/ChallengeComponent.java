/*
 * Declares the challenge dependency graph: its nested Factory builds the graph from a Context and
 * a ConfirmationConfig, and the graph hands out h_2 values on request.
 */
package app.challenge.di;

import android.content.Context;

import app.webview.ConfirmationConfig;

public interface ChallengeComponent {
    com.stripe.android.challenge.confirmation.h_2 getConfirmationHandler();

    public interface Factory {
        public abstract ChallengeComponent create(Context context, ConfirmationConfig confirmationConfig);
    }
}
