package nl.tornebex.healthsync.util;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.GoogleDriveService;
import standin.StandInServer;

/**
 * Tests only: with no play services in Robolectric, the Drive credential's token comes from the
 * stand-in server, as Google's token service would hand it to the signed-in account.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    @Implementation
    public static String getToken(Context context, String accountName, String scope) {
        StandInServer server = StandInServer.start();
        return server.redeem(GoogleDriveService.HOST, server.issueCode(GoogleDriveService.HOST));
    }
}
