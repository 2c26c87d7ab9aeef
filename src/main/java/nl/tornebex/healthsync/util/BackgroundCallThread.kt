package nl.tornebex.healthsync.util

import android.content.Context

/**
 * Runs fetchOuraToken on the shared fetcher instance with the given authorization code. Call
 * start() for this to run on a separate thread; run() executes on the caller's thread.
 */
class BackgroundCallThread(context: Context, authorizationCode: String) : Thread() {
    private val context: Context
    private val authorizationCode: String

    init {
        this.context = context
        this.authorizationCode = authorizationCode
    }

    override fun run() {
        OuraDataFetcher.instance.fetchOuraToken(context, authorizationCode)
    }
}
