/*
 * Syncs the activity's data types with the granted Health Connect permissions, and asks for
 * permissions only when some selected source has not been granted yet.
 */
package nl.tornebex.healthsync

import nl.tornebex.healthsync.util.HealthConnectWriter
import nl.tornebex.healthsync.util.Utilities

internal suspend fun permissionCheckCoroutine(activity: MainActivity, healthConnectWriter: HealthConnectWriter,
    ) {
    val availableMetricsInDevice = activity.getHealthConnectClient().permissionController.getGrantedPermissions()
    if (availableMetricsInDevice.isNotEmpty()){
        Utilities.logDebug(activity, "check for orphan optional missing permissions and remove if present")
        activity.setDataTypes(healthConnectWriter.filterOrphanPermissions(availableMetricsInDevice, activity.getSelectedSources()))
    }
    // With nothing granted, the filter step is skipped; an empty selection still passes
    // containsAll and launches no request.
    if(availableMetricsInDevice.containsAll(activity.getSelectedSources())) {
        Utilities.logDebug(activity,"HC permissions present")
        // skip  permissions request
    } else {
        Utilities.logDebug(activity,"HC permissions not all present")
        activity.getPermissionLauncher().launch(
            activity.getSelectedSources())
    }
}
