/*
 * Stand-in for the Huawei account kit (com.huawei.hms.support.account.service): sign-in for one set of
 * AccountAuthParams (see AccountAuthManager).
 */
package com.huawei.hms.support.account.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.account.result.AuthAccount;

public interface AccountAuthService {
    /** The account signed in last, or a failed task when there is none. */
    Task<AuthAccount> silentSignIn();

    /** The intent that starts the sign-in screen; its result goes to AccountAuthManager.parseAuthResultFromIntent. */
    Intent getSignInIntent();

    /** Takes back the app's authorisation: the account is signed out, silentSignIn then fails. */
    Task<Void> cancelAuthorization();
}
