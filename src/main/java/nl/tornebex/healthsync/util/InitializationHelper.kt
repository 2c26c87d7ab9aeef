package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.R

/**
 * Starts the MyFitnessPal connection afresh from MFPActivity's dialog.
 */
object InitializationHelper {

    /**
     * Opens the MyFitnessPal authorization page. It redirects to the backend, which hands the code
     * to the app by push message; RegistrationHandler exchanges it.
     */
    fun reset(activity: Activity) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // the push token in the state tells the backend where to send the code
        val state = (if (BuildFlavor.isHMS) "H%20MS" else "") +
                preferences.getString(activity.getString(R.string.firebase_token), "")
        val url = "https://www.myfitnesspal.com/api/auth/authorize?response_type=code" +
                "&client_id=YOUR_MFP_CLIENT_ID&redirect_uri=https://backend.example/mfp-auth&state=$state"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        Utilities.getBrowserPackage(activity)?.let { intent.setPackage(it) }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                .setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                .setPositiveButton(activity.getString(R.string.ok_button_text)) { dialog, _ -> Utilities.dismissDialog(activity, dialog) }
                .show()
        }
    }
}
