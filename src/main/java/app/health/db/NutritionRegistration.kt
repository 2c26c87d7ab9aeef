/*
 * Value holder for a nutrition entry keyed by startTime and nutritionID, with equality, hashing
 * and text form all derived from those two fields.
 */
package app.health.db

public class NutritionRegistration(
    public val startTime: Long,
    public val nutritionID: String,
) {
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NutritionRegistration) return false
        if (startTime != other.startTime) return false
        if (nutritionID != other.nutritionID) return false
        return true
    }

    public override fun hashCode(): Int {
        // Combines both hashes with the multiplier 31, so equal objects always hash equally.
        var result = startTime.hashCode()
        result = 31 * result + nutritionID.hashCode()
        return result
    }

    public override fun toString(): String =
        "NutritionRegistration(startTime=$startTime, nutritionID=$nutritionID)"
}
