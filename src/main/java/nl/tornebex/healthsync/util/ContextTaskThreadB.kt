package nl.tornebex.healthsync.util

import android.content.Context

// runs the task as a separate thread
class ContextTaskThreadB(private val context: Context, private val authcode: String) : Thread() {

    /**
     * Exchanges the Withings auth code; runs on its own thread only via start().
     */
    override fun run(){
        WithingsSync.requestAccessToken(context, authcode)
    }

}
