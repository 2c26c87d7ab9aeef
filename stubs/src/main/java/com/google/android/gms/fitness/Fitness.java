/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): the entry point to the history and sessions
 * clients of a signed-in account (the account from play-services-auth's GoogleSignIn).
 */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Fitness {
    private Fitness() {
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(context, account);
    }

    public static SessionsClient getSessionsClient(Context context, GoogleSignInAccount account) {
        return new SessionsClient(context, account);
    }
}
