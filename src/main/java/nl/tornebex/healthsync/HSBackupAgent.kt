/*
 * Keeps a reinstall counter and the last install time across reinstalls through the Android backup
 * service. onBackup packs reinstall_count as an int, then date_last_install as a long, into a
 * single entity under dataStorageKey. onRestore reads them back in the same order and decides the
 * new values: a first install within 7 days keeps its date, reinstalls within 31 days are counted,
 * and counted reinstalls move the sync start time back by 7 or 8 days.
 */
package nl.tornebex.healthsync

import android.app.backup.BackupAgent
import android.app.backup.BackupDataInput
import android.app.backup.BackupDataOutput
import android.os.ParcelFileDescriptor
import androidx.preference.PreferenceManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileOutputStream
import java.io.IOException
import nl.tornebex.healthsync.util.Utilities

class HSBackupAgent: BackupAgent() {
    private val reinstallCountKey = "reinstall_count"
    private val dataStorageKey = "data_storage_key"


    @Throws(IOException::class)
    override fun onBackup (
        oldState: ParcelFileDescriptor?,
        data: BackupDataOutput?,
        newState: ParcelFileDescriptor?
    ) {
        val ctx = applicationContext
        val preferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        val reinstallCount = preferences.getInt(reinstallCountKey, 0)
        // When no install date is stored, the current time is backed up.
        var dateLastInstall = preferences.getLong("date_last_install", Utilities.now())
        Utilities.writeLog(ctx, "invoking HSBackupAgent.onBackup with reinstallCount: " + reinstallCount +
                ", dateLastInstall: " + dateLastInstall)

        val baos = ByteArrayOutputStream()
        val dataOut = DataOutputStream(baos)
        // The int-then-long order is the entity format that onRestore reads back; changing one
        // side breaks the other.
        dataOut.writeInt(reinstallCount)
        dataOut.writeLong(dateLastInstall)

        val buffer = baos.toByteArray()
        val bufLen = buffer.size

        // write data to backup
        if (data != null) {
            // The whole state goes into one entity whose size is the byte length of the buffer.
            data.writeEntityHeader(dataStorageKey, bufLen)
            data.writeEntityData(buffer, bufLen)
        }

        // write current timestamp to new state
        if (newState != null) {
            // The new state holds the time of this backup.
            val out = FileOutputStream(newState.fileDescriptor)
            val stateOut = DataOutputStream(out)
            stateOut.writeLong(System.currentTimeMillis())
        }
    }

    @Throws(IOException::class)
    override fun onRestore(
        data: BackupDataInput?,
        appVersionCode: Int,
        newState: ParcelFileDescriptor?
    ) {
        val ctx = applicationContext
        val preferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        var reinstallCount = 0
        var dateLastInstall = 0L

        Utilities.writeLog(ctx, "invoking HSBackupAgent.onRestore")
        // Walks every entity; entities with other keys are skipped, and if the key occurs more
        // than once the last one wins.
        while (data != null && data.readNextHeader()) {
            val key = data.key
            if (key == dataStorageKey) {
                val bufLen = data.dataSize
                val readBuffer = ByteArray(bufLen)
                data.readEntityData(readBuffer, 0, bufLen)

                val bais = ByteArrayInputStream(readBuffer)
                val dataIn = DataInputStream(bais)
                reinstallCount = dataIn.readInt()
                dateLastInstall = dataIn.readLong()
            } else {
                data.skipEntityData()
            }
        }
        val editor = preferences.edit()
        Utilities.writeLog(ctx, "reinstallCount: " + reinstallCount + ", dateLastInstall: " + dateLastInstall)

        // Example: a restored count of 0 with a date 3 days old keeps that date and leaves the
        // count unwritten.
        if (reinstallCount == 0) {
            if (dateLastInstall >= Utilities.daysAgo(7)) {
                // last install less than 7 days ago, keep its date
                editor.putLong("date_last_install", dateLastInstall)
            } else {
                // last install more than 7 days ago, count this reinstall
                editor.putInt(reinstallCountKey, 1)
                editor.putLong("date_last_install", Utilities.now())
            }
        } else if (reinstallCount >= 1) {
            // Example: a count of 2 with a date 10 days old is neither older than 31 days nor
            // above 5, so it becomes 3, the date becomes now, and sync starts 7 days back.
            if (dateLastInstall < Utilities.daysAgo(31)) {
                // last install more than 31 days ago, start anew
                editor.putInt(reinstallCountKey, 0)
                editor.putLong("date_last_install", Utilities.now())
            } else {
                // From a restored count of 6 upward, sync start is set 8 days back instead of 7.
                if (reinstallCount > 5) {
                    // more than five reinstalls within the last 31 days
                    editor.putInt(reinstallCountKey, reinstallCount + 1)
                    editor.putLong("date_last_install", Utilities.now())
                    Utilities.setSyncStartTime(ctx, Utilities.daysAgo(8))

                } else {
                    // reinstalled again within the last 31 days
                    editor.putInt(reinstallCountKey, reinstallCount + 1)
                    editor.putLong("date_last_install", Utilities.now())
                    Utilities.setSyncStartTime(ctx, Utilities.daysAgo(7))
                }
            }
        }

        // A negative restored count matches neither branch above, so only an empty edit is
        // committed.
        editor.commit()
    }
}
