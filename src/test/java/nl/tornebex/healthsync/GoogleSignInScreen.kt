package nl.tornebex.healthsync

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.SignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays Google's sign-in page, which the play services app shows and Robolectric lacks (a test that signs in
 * runs with ShadowPlayServicesPresent). A screen's Google icon starts play-services-auth's own SignInHubActivity,
 * which asks play services for the sign-in (GOOGLE_SIGN_IN); this answers as the page does: the chosen account,
 * granted the scopes that the request asks for. The hub stores the account and hands its result back to the screen.
 */
object GoogleSignInScreen {

    fun signIn(screen: Activity, iconDescription: Int, email: String) {
        val icons = ArrayList<View>()
        screen.window.decorView.findViewsWithText(icons, screen.getString(iconDescription), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        icons.single().performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        val hub = Robolectric.buildActivity(SignInHubActivity::class.java, request.intent).setup().get()
        val page = shadowOf(hub).nextStartedActivityForResult
        val configuration = page.intent.getParcelableExtra<SignInConfiguration>("config")
        val options = SignInConfiguration::class.java.declaredFields.single { it.type == GoogleSignInOptions::class.java }
            .apply { isAccessible = true }.get(configuration) as GoogleSignInOptions
        val scopes = options.scopes
        val account = GoogleSignInAccount.fromAccountAndScopes(Account(email, "com.google"), scopes[0], *scopes.drop(1).toTypedArray())
        shadowOf(hub).receiveResult(page.intent, Activity.RESULT_OK, Intent().putExtra("signInAccount", signInAccount(account)))
        val deadline = System.currentTimeMillis() + 10000
        while (!hub.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        shadowOf(screen).receiveResult(request.intent, shadowOf(hub).resultCode, shadowOf(hub).resultIntent)
    }

    /** The page's answer as it arrives from play services: a SignInAccount parcel holding the account. */
    private fun signInAccount(account: GoogleSignInAccount): SignInAccount {
        val parcel = Parcel.obtain()
        val header = SafeParcelWriter.beginObjectHeader(parcel)
        SafeParcelWriter.writeString(parcel, 4, account.email!!, false)
        SafeParcelWriter.writeParcelable(parcel, 7, account, 0, false)
        // the Google account's user id
        SafeParcelWriter.writeString(parcel, 8, account.email!!.hashCode().toUInt().toString(), false)
        SafeParcelWriter.finishObjectHeader(parcel, header)
        parcel.setDataPosition(0)
        return SignInAccount.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }
}
