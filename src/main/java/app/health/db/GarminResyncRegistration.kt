/*
 * Holds four read-only values and compares instances by value: two are equal exactly when all four
 * fields match. hashCode combines the same four fields with the multiply-by-31 scheme, so equal
 * objects hash alike and work as set elements or map keys. toString prints every field, for
 * example GarminResyncRegistration(dayStartTime=10, dayResyncDone=20, dataType=x, uat=y).
 */
package app.health.db

class GarminResyncRegistration(
    val dayStartTime: Long,
    val dayResyncDone: Long,
    val dataType: String,
    val uat: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GarminResyncRegistration) return false

        if (dayStartTime != other.dayStartTime) return false
        if (dayResyncDone != other.dayResyncDone) return false
        if (dataType != other.dataType) return false
        if (uat != other.uat) return false

        return true
    }

    override fun hashCode(): Int {
        var result = dayStartTime.hashCode()
        result = 31 * result + dayResyncDone.hashCode()
        result = 31 * result + dataType.hashCode()
        result = 31 * result + uat.hashCode()
        return result
    }

    override fun toString(): String {
        return buildString {
            append("GarminResyncRegistration(")
            append("dayStartTime=")
            append(dayStartTime)
            append(", dayResyncDone=")
            append(dayResyncDone)
            append(", dataType=")
            append(dataType)
            append(", uat=")
            append(uat)
            append(")")
        }
    }
}
