/*
 * Starts writeRespirationFolderTask as a new coroutine in the receiver scope and returns its Job;
 * the scope's dispatcher runs the blocking Drive call.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import com.google.api.services.drive.Drive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchRespirationFolderWrite(
    context: Context,
    driveExportHelper: DriveExportHelper,
    folderName: String,
    service: Drive
) = launch { writeRespirationFolderTask(context, driveExportHelper, folderName, service) }
