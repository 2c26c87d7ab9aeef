/*
 * Stand-in for the Huawei account kit (com.huawei.hms.support.account.request): what a sign-in asks for.
 */
package com.huawei.hms.support.account.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.Collections;
import java.util.List;

public class AccountAuthParams {
    private final List<Scope> scopes;

    AccountAuthParams(List<Scope> scopes) {
        this.scopes = Collections.unmodifiableList(scopes);
    }

    public List<Scope> getRequestScopeList() {
        return scopes;
    }
}
