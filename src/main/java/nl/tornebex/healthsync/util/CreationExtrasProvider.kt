/*
 * Yields ViewModel creation extras from the given producer, and falls back to the activity's
 * defaults when the producer is null or returns null.
 */
package nl.tornebex.healthsync.util

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
    ): () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
