package events

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingFlowParams

/**
 * The billing flows that BillingViewModel asks its screen to launch. Each one is handed to the
 * screen once, on the main thread, while the screen is started.
 */
class EventChannel {
    private val events = MutableLiveData<BillingFlowParams?>()

    fun send(params: BillingFlowParams) {
        events.postValue(params)
    }

    fun observe(owner: LifecycleOwner, handler: (BillingFlowParams) -> Unit) {
        events.observe(owner) { params ->
            if (params != null) {
                events.value = null
                handler(params)
            }
        }
    }
}
