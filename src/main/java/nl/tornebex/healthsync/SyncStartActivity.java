/*
 * Activity used as a shortcut target: it logs, asks SyncScheduler to schedule a sync, and finishes
 * at once.
 */
package nl.tornebex.healthsync;

import android.app.Activity;
import android.os.Bundle;

import nl.tornebex.healthsync.util.Utilities;

@SuppressWarnings({"deprecation", "all"})
public final class SyncStartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Utilities.Companion.logMessage(this, "start sync shortcut activity");

            SyncScheduler.Companion.scheduleOnStartup(this);
        } catch (Exception e) {
            // Any exception is logged instead of thrown, so finish below still runs.
            Utilities.Companion.logMessage(this, "start sync shortcut activity: " + Utilities.Companion.describeException(e));
        }
        finish();
    }
}
