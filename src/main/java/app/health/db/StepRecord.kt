/*
 * Holds one step-count interval with an optional id and compares by value. equals matches all four
 * fields. hashCode folds them with the multiplier 31 and counts a null id as 0, so equal records
 * always hash alike.
 */
package app.health.db

data class StepRecord(
    val startTime: Long,
    val endTime: Long,
    val stepCount: Int,
    val id: String?,
) {
    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other !is StepRecord -> return false
        }

        if (startTime != other.startTime) return false
        if (endTime != other.endTime) return false
        if (stepCount != other.stepCount) return false
        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        var result = startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        result = 31 * result + stepCount
        result = 31 * result + (id?.hashCode() ?: 0)
        return result
    }
}
