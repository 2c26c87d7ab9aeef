/*
 * Screen showing whether the Samsung Health connection has an error, read from a boolean in the
 * default shared preferences. The status text is refreshed in onResume, so it follows the stored
 * flag each time the activity comes back to the foreground.
 */
package nl.tornebex.healthsync;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

/**
 * Shows the Samsung Health connection status
 */
@SuppressWarnings({"deprecation", "all"})
public final class SamsungHealthActivity extends AppCompatActivity {

    private final void updateConnectionStatus() {
        SharedPreferences sharedPreferences  = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key counts as no error and shows the OK text; the casts below require the view
        // with this id to be a TextView.
        boolean connectionError = sharedPreferences.getBoolean(getString(R.string.samsung_health_connection_error), false);
        View findViewById = findViewById(R.id.samsung_health_connection_status);

        if (connectionError) {
            ((TextView) findViewById).setText(getString(R.string.error_status));
        } else {
            ((TextView) findViewById).setText(getString(R.string.ok_button_text));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView so the window draws behind the system
        // bars from the start.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_samsung_health);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.updateConnectionStatus();
    }
}
