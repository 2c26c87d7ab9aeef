package nl.tornebex.healthsync.util

import android.content.Context

/**
 * Runs fetchOuraToken on the shared fetcher instance with the given label. Call start() for this to
 * run on a separate thread; run() executes on the caller's thread.
 */
class BackgroundCallThread(context: Context, label: String) : Thread() {
    private val context: Context
    private val label: String

    init {
        this.context = context
        this.label = label
    }

    override fun run() {
        OuraDataFetcher.instance.fetchOuraToken(context, label)
    }
}
