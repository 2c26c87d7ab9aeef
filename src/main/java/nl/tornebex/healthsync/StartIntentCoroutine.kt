/*
 * Starts the given intent from the activity inside a coroutine.
 */
package nl.tornebex.healthsync

import android.content.Intent

internal suspend fun startIntentCoroutine (activity: MainActivity,
                                         intent: Intent) {
    activity.startActivity (intent)
}
