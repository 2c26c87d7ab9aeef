package nl.tornebex.healthsync.util

/**
 * A Withings notification still to be processed: its data type (the notification's appli: 1 weight,
 * 4 heart list, 16 activity, 44 sleep, 46 deregistration) and its time range in epoch milliseconds.
 * Kept in the WithingsUpdatesToBeProcessed table until the sync has handled it.
 */
class WithingsUpdate(val type: Int, val startTime: Long, val endTime: Long)
