/*
 * Holds an activity ID, update time and action code, all defaulted.
 */
package app.health.db

data class StravaUpdate(var activityID: String="abc", var updateTime: Long=0, val action: Int=0) {
}
