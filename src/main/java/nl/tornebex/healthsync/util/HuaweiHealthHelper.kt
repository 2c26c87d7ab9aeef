package nl.tornebex.healthsync.util

import android.content.Context

/**
 * Huawei Health: only what the sync scheduling asks of it so far.
 */
object HuaweiHealthHelper {

    /** Weight is synced with Huawei Health: Huawei Health reads or writes the weight direction. */
    fun isWeightSyncEnabled(context: Context): Boolean {
        return SyncSettings.isSyncDirection(context, "weight_sync_direction", "huawei_health")
    }

    /**
     * With the REST API, weight still goes through the Huawei health kit on the phone, which
     * works only while the app runs in the foreground.
     */
    fun requiresForegroundSync(context: Context): Boolean {
        return isWeightSyncEnabled(context)
    }
}
