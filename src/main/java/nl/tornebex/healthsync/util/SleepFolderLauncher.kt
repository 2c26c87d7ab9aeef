/*
 * Starts writeSleepFolderTask as a new coroutine in the receiver scope and returns its Job; the
 * scope decides which dispatcher runs the blocking Drive call.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import com.google.api.services.drive.Drive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchSleepFolderWrite(
    context: Context,
    driveExportHelper: DriveExportHelper,
    folderName: String,
    service: Drive
) = launch { writeSleepFolderTask(context, driveExportHelper, folderName, service) }
