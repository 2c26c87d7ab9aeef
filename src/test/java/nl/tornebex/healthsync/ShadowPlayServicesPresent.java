package nl.tornebex.healthsync;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Tests only: Robolectric has no play services app. A phone with it answers play-services-auth's availability
 * check with SUCCESS, and the Google sign-in then goes to play services' sign-in page (GoogleSignInScreen plays it).
 */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServicesPresent {
    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    @Implementation
    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
