/*
 * Stand-in for the Huawei account kit (com.huawei.hms.support.account.result): a signed-in Huawei account.
 */
package com.huawei.hms.support.account.result;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.Collections;
import java.util.Set;

/**
 * Carries no id token, email or avatar, unlike the Huawei account kit's AuthAccount, which offers
 * getIdToken, getEmail and getAvatarUri, so asking for an id token yields none here.
 */
public class AuthAccount {
    private final String openId;
    private final String unionId;
    private final String displayName;
    private final String accessToken;
    private final String serviceCountryCode;
    private final int status;
    private final int gender;
    private final Set<Scope> authorizedScopes;

    public AuthAccount(String openId, String unionId, String displayName, String accessToken,
                       String serviceCountryCode, int status, int gender, Set<Scope> authorizedScopes) {
        this.openId = openId;
        this.unionId = unionId;
        this.displayName = displayName;
        this.accessToken = accessToken;
        this.serviceCountryCode = serviceCountryCode;
        this.status = status;
        this.gender = gender;
        this.authorizedScopes = Collections.unmodifiableSet(authorizedScopes);
    }

    public String getOpenId() {
        return openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getServiceCountryCode() {
        return serviceCountryCode;
    }

    public int getStatus() {
        return status;
    }

    public int getGender() {
        return gender;
    }

    public Set<Scope> getAuthorizedScopes() {
        return authorizedScopes;
    }
}
