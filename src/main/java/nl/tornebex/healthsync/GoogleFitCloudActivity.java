/*
 * Screen for the Google Fit cloud connection: onCreate inflates its layout, and onClickIcon builds
 * a help dialog whose message fills a format string with the Google Fit name. A new dialog is made
 * on each click, so nothing is kept between clicks.
 */
package nl.tornebex.healthsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import nl.tornebex.healthsync.util.ConnectionSetupHelper;

public final class GoogleFitCloudActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_fit_cloud);
    }

    public final void deauthorize(View view) {
        // intentionally empty
    }

    /**
     * The view argument is not read; each call builds and shows its own dialog.
     */
    public final void onClickIcon(View view) {
        Context context = this;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        ConnectionSetupHelper connectionSetupHelper = new ConnectionSetupHelper();
        // create() returns the dialog unconfigured; message, title, icon and buttons are set
        // afterwards, before show().
        AlertDialog helpDialog = new AlertDialog.Builder(context).create();
        // From N on, the message is parsed as HTML (flag 0 is legacy mode); on older versions the
        // formatted string is shown as plain text, so any markup in it appears literally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            helpDialog.setMessage(Html.fromHtml(getString(R.string.generic_connection_initialization_message, getString(R.string.google_fit)),0));
        } else {
            helpDialog.setMessage(getString(R.string.generic_connection_initialization_message, getString(R.string.google_fit)));
        }
        helpDialog.setTitle(getString(R.string.title_activity_google_fit));
        helpDialog.setIcon(R.mipmap.ic_launcher);
        // Both buttons only dismiss, so OK and Cancel have the same effect.
        helpDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok_button_text),
                (dialog, which) -> dialog.dismiss());
        helpDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button_text),
                (dialog, which) -> dialog.dismiss());
        // Back press and touching outside also close it, with the same outcome as either button.
        helpDialog.setCancelable(true);
        helpDialog.setCanceledOnTouchOutside(true);
        helpDialog.show();
    }
}
