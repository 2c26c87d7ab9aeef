/*
 * Pairs an ActivityIDData with an untyped list of locations.
 */
package app.health.db

data class ActivityWithRouteData(
    val activityIDData: ActivityIDData,
    val locations: List<Any>,
)
