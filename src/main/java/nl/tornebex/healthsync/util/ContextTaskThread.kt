package nl.tornebex.healthsync.util

import android.content.Context

// runs the task as a separate thread
class ContextTaskThread(private val context: Context, private val user: String) : Thread() {

    /**
     * Requests the Polar token; runs on its own thread only via start().
     */
    override fun run(){
        PolarSync.requestPolarToken(context, user)
    }

}
