/*
 * Stand-in for the Huawei account kit (com.huawei.hms.support.account.request): builds AccountAuthParams.
 * The access token, id token and id are always part of the stand-in's account, so those calls only chain.
 */
package com.huawei.hms.support.account.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.ArrayList;
import java.util.List;

public class AccountAuthParamsHelper {
    private final List<Scope> scopes = new ArrayList<>();

    public AccountAuthParamsHelper() {
    }

    public AccountAuthParamsHelper setAccessToken() {
        return this;
    }

    public AccountAuthParamsHelper setIdToken() {
        return this;
    }

    public AccountAuthParamsHelper setId() {
        return this;
    }

    public AccountAuthParamsHelper setScopeList(List<Scope> scopeList) {
        for (Scope scope : scopeList) {
            if (scope != null && !scopes.contains(scope)) {
                scopes.add(scope);
            }
        }
        return this;
    }

    public AccountAuthParams createParams() {
        return new AccountAuthParams(new ArrayList<>(scopes));
    }
}
