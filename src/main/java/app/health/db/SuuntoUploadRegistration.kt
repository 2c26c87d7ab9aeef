/*
 * Pairs an upload ID with an activity start time and compares instances by value, using both
 * fields in equals and hashCode. Both fields are var, so changing either one after the instance is
 * placed in a HashSet or used as a HashMap key changes its hash, and lookups stop finding it.
 */
package app.health.db

class SuuntoUploadRegistration(
    var uploadID: String,
    var activityStartTime: Long
) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SuuntoUploadRegistration) return false

            if (uploadID != other.uploadID) return false
            if (activityStartTime != other.activityStartTime) return false

            return true
        }

        override fun hashCode(): Int {
            var result = uploadID.hashCode()
            result = 31 * result + activityStartTime.hashCode()
            return result
        }

        override fun toString(): String {
            return buildString {
                append("SuuntoUploadRegistration(")
                append("uploadID=")
                append(uploadID)
                append(", activityStartTime=")
                append(activityStartTime)
                append(")")
            }
        }
    }
