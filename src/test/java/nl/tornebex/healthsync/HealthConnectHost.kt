package nl.tornebex.healthsync

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.aidl.IHealthConnectService
import android.os.Binder
import android.os.ext.SdkExtensions
import android.permission.IPermissionController
import com.android.internal.infra.AndroidFuture
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import standin.HealthConnectStandIn

/**
 * Harness for Health Connect: registers the stand-in service (standin.HealthConnectStandIn) as the "healthconnect"
 * binder service that the framework's HealthConnectManager reaches, and answers the platform's permission request
 * as its permission screen would, with the grants kept where the client reads them (the package's permission flags).
 * The platform's permission controller is stood in for too: the revoke that the client asks of it
 * (revokeSelfPermissionsOnKill, carried out when the app's process ends) takes the permissions back.
 */
object HealthConnectHost {
    fun install(): HealthConnectStandIn {
        // Health Connect's features follow the platform's SDK extension level: 13 is Android 15's.
        ReflectionHelpers.setStaticField(SdkExtensions::class.java, "U_EXTENSION_INT", 13)
        val service = HealthConnectStandIn.create()
        ShadowServiceManager.addBinderService(HealthConnectStandIn.SERVICE, IHealthConnectService::class.java, service)
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's permission controller package and the service it resolves the controller's intent to.
        val controller = app.packageManager.permissionControllerPackageName
        val component = ComponentName(controller, "$controller.PermissionControllerManagerService")
        val binder = Binder()
        binder.attachInterface(PermissionControllerStandIn(), IPermissionController.DESCRIPTOR)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("android.permission.PermissionControllerService").setComponent(component), component, binder)
        return service
    }

    private class PermissionControllerStandIn : IPermissionController.Default() {
        override fun revokeSelfPermissionsOnKill(packageName: String, permissions: List<String>, deviceId: Int,
                                                 callback: AndroidFuture<*>) {
            revoke(*permissions.toTypedArray())
            callback.complete(null)
        }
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

    fun revoke(vararg permissions: String) {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*permissions)
        val info = packageInfo()
        info.requestedPermissions?.forEachIndexed { i, name ->
            if (name in permissions) info.requestedPermissionsFlags[i] =
                info.requestedPermissionsFlags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED.inv()
        }
    }

    private fun packageInfo(): PackageInfo {
        val app = RuntimeEnvironment.getApplication()
        return shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    }
}
