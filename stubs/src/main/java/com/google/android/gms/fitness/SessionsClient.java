/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): the sessions on this device. Nothing in the
 * app writes a session, so the stand-in keeps none and every read finds none.
 */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class SessionsClient {
    SessionsClient(Context context, GoogleSignInAccount account) {
        if (account == null) {
            throw new IllegalArgumentException("no signed-in account");
        }
    }

    public Task<SessionReadResponse> readSession(SessionReadRequest request) {
        return Tasks.forResult(new SessionReadResponse(Collections.emptyList()));
    }
}
