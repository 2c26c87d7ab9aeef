package app.health.db

/**
 * One row of the SyncDirection table, keyed by its type name, e.g. "steps_sync_direction".
 */
data class SyncDirection(val syncDirectionType: String)
