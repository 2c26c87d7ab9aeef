package nl.tornebex.healthsync.util

import android.content.Context
import com.google.api.services.drive.Drive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches the step folder check (ensureStepFolder) in a new coroutine.
 */
internal suspend fun CoroutineScope.rootFolderLauncher(
    drive: Drive,
    context: Context,
    helper: DriveExportHelper
) {
    // The child starts and this returns at once; the enclosing scope waits for it to finish.
    launch {
        with(helper) { ensureStepFolder(drive, context) }
    }
}
