/*
 * Returns the activity's ViewModelStore each time this function object is invoked.
 */
package nl.tornebex.healthsync

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
