package nl.tornebex.healthsync

import android.content.Context
import coroutines.LaunchScope

/**
 * The class is abstract with the hooks in its companion, so callers use them without an instance.
 */
abstract class ActivityHelper {

    companion object {
        // these hooks currently do nothing
        fun onEnter(context: Context) {
        }

        fun onEnterScoped(context: Context, coroutineScope: LaunchScope) {
        }

        fun onExit(context: Context) {
        }
    }
}
