/*
 * In a coroutine launched on the receiver scope, deletes every file in the given parent folder
 * whose name matches exactly. It asks Drive for non-trashed candidates and then deletes each
 * match. When nothing matches, nothing happens.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import com.google.api.services.drive.Drive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteFileScope(
        private val name: String
        , private val parentId: String
        , private val drive: Drive, private val context: Context) {
    operator fun CoroutineScope.invoke() = launch {
        try {
            // escape the name so it cannot break out of the quoted query value
            val escapedName = name.replace("\\", "\\\\").replace("'", "\\'")
            var query = "trashed = false and name = '" + escapedName + "' and '" + parentId + "' in parents"

            val result = drive.files().list()
                    .setQ(query)
                    .setSpaces("drive")
                    .setFields("files(name, id)")
                    .execute()

            val files = result.files
            for (file in files) {
                if(name.equals(file.name)) {
                    Utilities.logDebug(context, "gdrive file $name found")
                    // Drive's delete call removes the file permanently instead of moving it to the
                    // trash.
                    drive.files().delete(file.id).execute()
                }

            }
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when check and delete file: ${e.message}")
        }
    }
}
