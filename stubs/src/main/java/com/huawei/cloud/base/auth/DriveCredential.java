/*
 * Stand-in for the Huawei Drive SDK (com.huawei.cloud.base.auth): the user's Drive credential. When it
 * holds no access token, Drive requests ask its AccessMethod for one.
 */
package com.huawei.cloud.base.auth;

import java.io.IOException;

public class DriveCredential {
    public interface AccessMethod {
        String refreshToken() throws IOException;
    }

    private final String unionId;
    private final AccessMethod accessMethod;
    private volatile String accessToken;

    private DriveCredential(String unionId, AccessMethod accessMethod) {
        this.unionId = unionId;
        this.accessMethod = accessMethod;
    }

    public DriveCredential setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    /** The access token, refreshed through the AccessMethod when there is none. */
    public String getAccessToken() throws IOException {
        if ((accessToken == null || accessToken.isEmpty()) && accessMethod != null) {
            accessToken = accessMethod.refreshToken();
        }
        return accessToken;
    }

    public static class Builder {
        private final String unionId;
        private final AccessMethod accessMethod;

        public Builder(String unionId, AccessMethod accessMethod) {
            this.unionId = unionId;
            this.accessMethod = accessMethod;
        }

        public DriveCredential build() {
            return new DriveCredential(unionId, accessMethod);
        }
    }
}
