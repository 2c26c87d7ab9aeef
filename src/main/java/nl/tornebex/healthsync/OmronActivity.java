/*
 * Shows the Omron connection state (status, user id and country) from the default shared
 * preferences, lets the user pick a country, and starts authorization through OmronSession. While
 * resumed, a local broadcast receiver for "omron_connection_settings_update" refreshes the views
 * and may close the screen. An authorization code arrives as the "code" query parameter of a URI
 * with scheme "nl.tornebex.healthsync". It is passed to OmronSession.processOmronAuthorizationCode
 * and the intent data is then cleared, so the code is processed once. onNewIntent stores each new
 * intent so onResume sees its data and extras.
 */
package nl.tornebex.healthsync;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import nl.tornebex.healthsync.util.OmronSession;
import nl.tornebex.healthsync.util.Utilities;

public class OmronActivity extends AppCompatActivity {

    /**
     * Read again from the invoked_by_user extra on each resume. When true, a settings broadcast
     * refreshes the screen without leaving it.
     */
    private boolean invokedByUser = false;

    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatus();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OmronActivity.this);
            boolean initializationRunning = prefs.getBoolean(getString(R.string.initialization_running),false);
            boolean connectionError = prefs.getBoolean(getString(R.string.omron_connection_error), false);
            // The screen stays open only if no initialization is running and either the user
            // opened it or the connection failed. A missing error flag reads as false, so an
            // update on a screen the user did not open goes back.
            if (!initializationRunning && (invokedByUser || connectionError)) {
                return;
            }
            onBackPressed();
       }
    };

    /**
     * Returns whether the connection counts as OK. A missing error flag defaults to false, so the
     * screen shows OK with whatever user id and country are stored, even empty ones. In the error
     * branch only the status text changes; the user id and country views keep their previous
     * contents.
     */
    private boolean updateStatus() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean connectionError = prefs.getBoolean(getString(R.string.omron_connection_error),false);
        TextView connectionStatusText = findViewById(R.id.omron_connection_status);
        TextView omronUID = findViewById(R.id.omron_user_id);
        TextView omronCountry = findViewById(R.id.omron_country);

        String uid =prefs.getString(getString(R.string.omron_user_id),"");
        String country =prefs.getString(getString(R.string.omron_country),"");
        if (!connectionError) {
            connectionStatusText.setText(getString(R.string.ok_button_text));
            omronUID.setText(uid);
            omronCountry.setText(country);
            Utilities.Companion.writeLog(this,"Omron activity update data invoked: ok");
            return true;
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.omron_connection_error), true);
            editor.apply();

            connectionStatusText.setText(getString(R.string.error_status));
            Utilities.Companion.writeLog(this,"Omron activity update data invoked, connection error");
            return false;
        }
    }

    public void onClickCountry (View view) {
        showCountryDialog();
    }

    public void onClickOmronIcon(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String country = prefs.getString(getString(R.string.omron_country), "");

        // Authorization needs a country. Without one, a dialog offers the country picker instead
        // of calling authorize.
        if (country == null || country.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.invalid_country_title));
            builder.setMessage(getString(R.string.omron_invalid_country_message));
            builder.setNegativeButton(getString(R.string.cancel_button_text),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton(getString(R.string.select_country_title),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showCountryDialog();
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } else {
            OmronSession.authorize(this);
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_omron);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that onResume, which reads getIntent(), handles the data URI of
        // this intent.
        setIntent(intent);
    }

    @Override
    public void onPause() {
       super.onPause();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset first so the flag from an earlier intent does not carry over.
        invokedByUser = false;
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsReceiver,
                new IntentFilter("omron_connection_settings_update"));

        Intent intent = getIntent();
        boolean handledDeepLink = false;

        //Used for authorization of Omron
        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            // Example: a URI with this scheme and query "?code=abc" yields code "abc". A URI with
            // another scheme, or without a code, is left in place, and the flow falls through to
            // updateStatus.
            if ("nl.tornebex.healthsync".equals(uri.getScheme())) {
                String code =uri.getQueryParameter("code");
                if (code != null) {
                    handledDeepLink = true;
                    TextView connectionStatusText = findViewById(R.id.omron_connection_status);
                    connectionStatusText.setText(getString(R.string.processing_oauth_authorization));
                    OmronSession.processOmronAuthorizationCode(this, code);
                    // Clearing the data stops the same intent from submitting the code again on
                    // the next resume.
                    intent.setData(null);
                }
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

    public void showCountryDialog() {
        // Copies the names into an ArrayList that the click handler indexes by position.
        final ArrayList<String> countries = new ArrayList<>(Utilities.Companion.getCountryNames(this, OmronSession.getCountries()));
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setTitle(getString(R.string.select_country_title));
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
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(OmronActivity.this).edit();
                // The last entry of the list stands for "other country"
                if (which == (countries.size()-1)) {
                    Utilities.Companion.writeLog(OmronActivity.this, "selected other country");
                    ed.putString(getString(R.string.omron_country), "");
                    ed.putString(getString(R.string.omron_country_code), "");
                    // mark the connection as in error
                    ed.putBoolean(getString(R.string.omron_connection_error), true);
                    ed.apply();
                    // set text to nothing and inform the user that the connection is in error state
                    TextView tv = findViewById(R.id.omron_country);
                    tv.setText("");
                    tv = findViewById(R.id.omron_connection_status);
                    tv.setText(getString(R.string.error_status));
                } else {
                    // Stores the name and a code derived from it. The connection error flag is
                    // left untouched, so switching between listed countries does not change the
                    // shown status.
                    ed.putString(getString(R.string.omron_country), countries.get(which));
                    String country_code = Utilities.Companion.getCountryCode(countries.get(which));
                    ed.putString(getString(R.string.omron_country_code), country_code);
                    ed.apply();
                    TextView tv = findViewById(R.id.omron_country);
                    tv.setText(countries.get(which));
                    Utilities.Companion.writeLog(OmronActivity.this, "country: " + countries.get(which) + " code:" + country_code);
               }
            }
        });
        builder.show();
    }
}
