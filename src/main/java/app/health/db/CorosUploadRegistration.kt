/*
 * Mutable holder pairing an upload ID string with an activity's start time.
 */
package app.health.db

data class CorosUploadRegistration(
    var uploadID: String,
    var activityStartTime: Long
)
