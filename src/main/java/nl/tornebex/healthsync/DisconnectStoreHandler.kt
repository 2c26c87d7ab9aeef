package nl.tornebex.healthsync

import com.samsung.android.sdk.healthdata.HealthDataStore
import kotlin.jvm.internal.Ref

/**
 * Disconnects the referenced Samsung Health store, if one is set
 */
class DisconnectStoreHandler(
    private val storeRef: Ref.ObjectRef<*>,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        val store = storeRef.element as HealthDataStore?
        store?.disconnectService()
    }
}
