/*
 * Process-wide holder for one Huawei Drive credential, built by setAccessToken and read through
 * getCredential. setAccessToken returns 900150001 for a null or empty token and leaves any earlier
 * credential in place; otherwise it replaces the credential and returns 0. getCredential returns
 * null until a token has been set.
 */
package nl.tornebex.healthsync.util;

import androidx.annotation.NonNull;

import com.huawei.cloud.base.auth.DriveCredential;
import com.huawei.cloud.base.util.StringUtils;

public class CredentialHolder {
    private DriveCredential credential;

    /**
     * Get singleton instance
     *
     * @return instance
     */
    @NonNull
    public static CredentialHolder getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * get credential
     *
     * @return credential
     */
    public DriveCredential getCredential() {
        return credential;
    }

    public int setAccessToken(String unionID, String accessToken, DriveCredential.AccessMethod refresher) {
        if (StringUtils.isNullOrEmpty(accessToken)) {
            // no access token given
            return 900150001;
        }
        String local_union_id = "fake union id";
        credential = new DriveCredential.Builder(local_union_id, refresher).build().setAccessToken(accessToken);
        return 0;
    }

    private CredentialHolder() {
    }

    private abstract static class InstanceHolder {
        /**
         * Created when InstanceHolder is first used, which happens on the first getInstance call.
         */
        private static CredentialHolder INSTANCE = new CredentialHolder();

        static CredentialHolder getInstance() {
            return INSTANCE;
        }
    }
}
