/*
 * Shows the iHealth connection state (status, user id and region) stored in the default shared
 * preferences, lets the user pick a region, and starts or removes authorization through
 * IHealthAuth. While the activity is in the foreground, a local broadcast receiver for
 * "ihealth_connection_settings_update" refreshes the screen and may close it. An authorization
 * code that arrives as an intent extra is passed to IHealthAuth.processRegistrationCode once per
 * distinct code. onNewIntent stores each new intent so that onResume reads the extras of the
 * latest one.
 */
package nl.tornebex.healthsync;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import nl.tornebex.healthsync.util.IHealthAuth;
import nl.tornebex.healthsync.util.Utilities;

public class IHealthActivity extends AppCompatActivity {

    /**
     * Read again from the invoked_by_user extra on each resume. When true, the receiver keeps the
     * screen open after a settings update instead of going back.
     */
    private boolean invokedByUser = false;
    /**
     * Holds the last code handed to processRegistrationCode. The extra stays on the intent, so
     * every resume sees it again; comparing against this value skips repeats. The field lives only
     * as long as this instance.
     */
    private String lastAuthCode = null;

    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes first so the views show the new settings even when the screen is about to
            // close.
            updateStatus();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IHealthActivity.this);
            boolean initializationRunning = prefs.getBoolean(getString(R.string.initialization_running),false);
            boolean connectionError = prefs.getBoolean(getString(R.string.ihealth_connection_error), false);
            // The screen stays open only if no initialization is running and either the user
            // opened it or the connection failed. For example, initialization_running=true always
            // goes back, and so does a successful update on a screen the user did not open. If the
            // error flag was missing, updateStatus has just written true with apply, which updates
            // the in-memory values at once, so it is read as an error here.
            if (!initializationRunning && (invokedByUser || connectionError)) {
                return;
            }
            onBackPressed();
        }
    };

    /**
     * Fills the status, user id and region views from preferences and returns whether the
     * connection counts as OK. A missing error flag defaults to true, so the screen shows the
     * error state until a false flag is stored. The flag is then written explicitly so that
     * readers using a false default see the same state.
     */
    private boolean updateStatus() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean connectionError = prefs.getBoolean(getString(R.string.ihealth_connection_error),true);
        TextView connectionStatusText = findViewById(R.id.ihealth_connection_status);
        TextView ihealthUID = findViewById(R.id.ihealth_user_id);
        TextView iHealthRegion = findViewById(R.id.ihealth_region);

        String uid =prefs.getString(getString(R.string.ihealth_user_id),"");
        String region =prefs.getString(getString(R.string.ihealth_region),"");
        if (!connectionError) {
            connectionStatusText.setText(getString(R.string.ok_button_text));
            ihealthUID.setText(uid);
            iHealthRegion.setText(region);
            Utilities.Companion.writeLog(this,"iHealth activity update data invoked: ok");
            return true;
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.ihealth_connection_error), true);
            editor.apply();

            connectionStatusText.setText(getString(R.string.error_status));
            // On error the user id is blanked but the region stays visible, so the chosen region
            // can still be seen and changed.
            ihealthUID.setText("");
            iHealthRegion.setText(region);
            Utilities.Companion.writeLog(this,"iHealth activity update data invoked, connection error");
            return false;
        }
    }

    public void deauthorizeIHealth(View view) {
        IHealthAuth.deauthorize(this);
    }

    public void onClickIHealthIcon(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String region = prefs.getString(getString(R.string.ihealth_region), "");

        // Authorization needs a stored region. Without one, a dialog offers the region picker
        // instead of calling authorize.
        if (region == null || region.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.invalid_region_title));
            builder.setMessage(getString(R.string.invalid_region_message));
            builder.setNegativeButton(getString(R.string.cancel_button_text),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton(getString(R.string.select_region_title),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showRegionDialog();
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } else {
            IHealthAuth.authorize(this);
        }

    }

    public void onClickRegion(View view) {
        showRegionDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ihealth);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume reads getIntent(), so without this it would keep handling the extras of the
        // intent that created the activity.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts are only received while the
        // activity is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset first so that the flag from an earlier intent does not carry over. It is set again
        // below only if the current intent asks for it.
        invokedByUser = false;
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsReceiver,
                new IntentFilter("ihealth_connection_settings_update"));
        Intent intent = getIntent();
        boolean handledDeepLink = false;
        Utilities.Companion.writeLog(this,"IHealthActivity intent is not null: "+ (intent != null));

        //Used for authorization of iHealth
        if (intent != null && intent.hasExtra(getString(R.string.ih_registration_key))) {
            Utilities.Companion.writeLog(this,"ih code received");
            String code =intent.getStringExtra(getString(R.string.ih_registration_key));
            // Example: code "a" is processed and stored. A later resume with the same intent sees
            // "a" again, skips it and refreshes the status instead. A new code "b" is processed.
            if (code != null &&  (lastAuthCode == null || !lastAuthCode.equals(code))) {
                // skip a code that was already processed
                lastAuthCode = code;
                // Suppresses updateStatus below so the processing message is not overwritten by
                // the stored, possibly stale, state. The receiver refreshes the view when a
                // settings update is broadcast.
                handledDeepLink = true;
                TextView connectionStatusText = findViewById(R.id.ihealth_connection_status);
                connectionStatusText.setText(getString(R.string.processing_oauth_authorization));
                IHealthAuth.processRegistrationCode(this, code);
            }
        }
        // Check if intent specifically indicates user invocation
        if (intent != null && intent.getBooleanExtra(getString(R.string.invoked_by_user), false)) {
            invokedByUser = true;
        }
        if (!handledDeepLink) {
            updateStatus();
        }
    }

    /**
     * Lists the region names in a dialog. Picking one stores the name, its code and an interface
     * number, flags a connection error if the region code changed, writes everything with commit,
     * then refreshes the views.
     */
    public void showRegionDialog() {
        final ArrayList<String> regions = Utilities.Companion.getRegionNames (this, Utilities.Companion.getIHealthRegions());
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, regions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_region_title));
        builder.setNegativeButton(getString(R.string.cancel_button_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IHealthActivity.this);
                String oldRegionCode = prefs.getString(getString(R.string.ihealth_region_code), null);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(R.string.ihealth_region), regions.get(which));
                String code = Utilities.Companion.getRegionCode(IHealthActivity.this, regions.get(which));
                editor.putString(getString(R.string.ihealth_region_code), code);
                // EMEA maps to interface 1 and US to interface 2. Any other code leaves the
                // previously stored interface value as it was.
                if ("EMEA".equals(code)) {
                    editor.putInt(getString(R.string.ihealth_interface), 1);
                } else if ("US".equals(code)) {
                    editor.putInt(getString(R.string.ihealth_interface), 2);
                }
                // A first selection, with no stored code, does not set the error flag. Changing
                // from EMEA to US, for example, sets it, so the status switches to the error
                // state.
                if (oldRegionCode != null && !code.equals(oldRegionCode)) {
                    // region changed: mark the connection as in error
                    editor.putBoolean(getString(R.string.ihealth_connection_error), true);
                }
                editor.commit();
                Utilities.Companion.writeLog(IHealthActivity.this, "region: " + regions.get(which) + " code:" + code);
                IHealthActivity.this.updateStatus();
            }
        });
        builder.show();
    }

}
