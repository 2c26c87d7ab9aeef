package app.health.db

/**
 * A day marked for resync and whether that resync is done; both fields are the key.
 */
data class ResyncRegistration(val dayStartTime: Long, val dayResyncDone: Long)
