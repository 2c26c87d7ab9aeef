/*
 * Stand-in for the Huawei account kit (com.huawei.hms.support.account): sign-in services and sign-in
 * results. The stand-in has no Huawei account screen: the sign-in intent (action SIGN_IN_ACTION, the asked
 * scope uris in the string-array extra "scopes") goes to whatever activity answers it, and a result intent
 * signs in the account that its extras describe: "openId", "unionId", "displayName", "accessToken",
 * "serviceCountryCode" (strings), "status", "gender" (ints) and "authorizedScopes" (string array). A result
 * without an openId or access token is a failed sign-in. The account signed in last is kept in this
 * process, and silentSignIn reports it; cancelAuthorization signs it out.
 */
package com.huawei.hms.support.account;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public final class AccountAuthManager {
    public static final String SIGN_IN_ACTION = "com.huawei.hms.support.account.SIGN_IN";

    private static volatile AuthAccount signedIn;

    private AccountAuthManager() {
    }

    public static AccountAuthService getService(Context context, AccountAuthParams params) {
        return new AccountAuthService() {
            @Override
            public Task<AuthAccount> silentSignIn() {
                AuthAccount account = signedIn;
                return account != null ? Tasks.fromResult(account)
                        : Tasks.fromException(new IllegalStateException("no signed-in Huawei account"));
            }

            @Override
            public Intent getSignInIntent() {
                String[] scopes = new String[params.getRequestScopeList().size()];
                for (int i = 0; i < scopes.length; i++) {
                    scopes[i] = params.getRequestScopeList().get(i).getScopeUri();
                }
                return new Intent(SIGN_IN_ACTION).putExtra("scopes", scopes);
            }

            @Override
            public Task<Void> cancelAuthorization() {
                signedIn = null;
                return Tasks.fromResult(null);
            }
        };
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("openId") == null || data.getStringExtra("accessToken") == null) {
            return Tasks.fromException(new IllegalArgumentException("sign-in result holds no account"));
        }
        Set<Scope> scopes = new LinkedHashSet<>();
        String[] uris = data.getStringArrayExtra("authorizedScopes");
        if (uris != null) {
            for (String uri : uris) {
                scopes.add(new Scope(uri));
            }
        }
        AuthAccount account = new AuthAccount(data.getStringExtra("openId"), data.getStringExtra("unionId"),
                data.getStringExtra("displayName"), data.getStringExtra("accessToken"),
                data.getStringExtra("serviceCountryCode"), data.getIntExtra("status", 0),
                data.getIntExtra("gender", 0), scopes);
        signedIn = account;
        return Tasks.fromResult(account);
    }
}
