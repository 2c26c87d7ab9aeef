package app.health.db

/**
 * An activity id already handled; RouteData rows hang off it through ownerIdentifier.
 */
data class ActivityIDData(val activityID: String)
