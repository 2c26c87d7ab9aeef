/*
 * Receives a ConsumerSession through onSessionReady, or through onSessionVerified together with a
 * verification code.
 */
package app.di.viewmodel;

import com.stripe.android.model.ConsumerSession;

public interface ConsumerSessionListener extends Flow {
    void onSessionReady(ConsumerSession session);

    void onSessionVerified(ConsumerSession session, String verificationCode);
}
