/*
 * Declares lifecycle hooks on a companion object, each taking a Context and one also a
 * CoroutineScope; every body is empty.
 */
package nl.tornebex.healthsync

import android.content.Context
import kotlinx.coroutines.CoroutineScope

abstract class ActivityHelper {

    companion object {
        // these hooks currently do nothing
        fun onEnter(context: Context) {
        }

        fun onEnterScoped(context: Context, coroutineScope: CoroutineScope) {
        }

        fun onExit(context: Context) {
        }

        fun onAppUpdated(context: Context) {
        }
    }
}
