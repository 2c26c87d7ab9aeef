package nl.tornebex.healthsync.util

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SyncSettings {

    companion object SyncPrefsHelper {

        // Runs the suspending work for the given context in a coroutine
        fun launchWithContext(context: Context) {
            // Each call creates a fresh scope with no owner, so it returns at once and the work
            // cannot be cancelled from here.
            CoroutineScope(Dispatchers.IO).launch {
                runWithContext(context)
            }
        }

    }
}
