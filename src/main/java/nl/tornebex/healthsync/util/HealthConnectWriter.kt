package nl.tornebex.healthsync.util

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures

// Writes to and reads from Health Connect for one context. Only the members that the code in the build
// calls are here so far.
class HealthConnectWriter(private val context: Context) {

    // Whether Health Connect on this device offers the feature (HealthConnectFeatures.FEATURE_*).
    fun isFeatureAvailable(feature: Int): Boolean {
        if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) {
            return false
        }
        return HealthConnectClient.getOrCreate(context).features.getFeatureStatus(feature) ==
            HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    }

    fun isEnabled(feature: Int): Boolean = isFeatureAvailable(feature)
}
