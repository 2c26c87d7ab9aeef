package nl.tornebex.healthsync

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.aidl.IHealthConnectService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import standin.HealthConnectStandIn

/**
 * Harness for Health Connect: registers the stand-in service (standin.HealthConnectStandIn) as the "healthconnect"
 * binder service that the framework's HealthConnectManager reaches, and answers the platform's permission request
 * as its permission screen would, with the grants kept where the client reads them (the package's permission flags).
 */
object HealthConnectHost {
    fun install(): HealthConnectStandIn {
        val service = HealthConnectStandIn.create()
        ShadowServiceManager.addBinderService(HealthConnectStandIn.SERVICE, IHealthConnectService::class.java, service)
        return service
    }

    /** Answers the activity's last permission request: grants those of [granted] that it asked for. */
    fun answerPermissionRequest(activity: Activity, granted: Set<String>) {
        val request = shadowOf(activity).lastRequestedPermission
        val results = request.requestedPermissions.map {
            if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }.toIntArray()
        grant(*request.requestedPermissions.filter { it in granted }.toTypedArray())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    fun grant(vararg permissions: String) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*permissions)
        val info = packageInfo()
        info.requestedPermissions?.forEachIndexed { i, name ->
            if (name in permissions) info.requestedPermissionsFlags[i] =
                info.requestedPermissionsFlags[i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
        }
    }

    private fun packageInfo(): PackageInfo {
        val app = RuntimeEnvironment.getApplication()
        return shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    }
}
