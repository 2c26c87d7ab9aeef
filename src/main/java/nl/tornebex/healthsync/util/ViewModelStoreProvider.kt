/*
 * Supplies the activity's ViewModelStore, reading it on each call rather than at construction.
 */
package nl.tornebex.healthsync.util

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
    private val activity: ComponentActivity
): () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
