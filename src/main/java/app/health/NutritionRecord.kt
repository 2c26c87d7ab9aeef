/*
 * Holds one logged food entry: timestamp, id and serving count are fixed at construction, while
 * meal names, nutrient amounts and notes are filled in afterwards through mutable properties;
 * ordering is by timestamp only.
 */
package app.health

import java.time.OffsetDateTime
import java.time.ZoneOffset

class NutritionRecord(
    val timestamp: Long,
    val id: String,
    val servings: Int
) : Comparable<NutritionRecord> {

    var zoneOffset: ZoneOffset = OffsetDateTime.now().offset

    var mealName: String? = null
    var mealType: String? = null

    /**
     * Fixed at 1 for every instance and cannot be assigned.
     */
    val version: Int = 1
    /**
     * Each nutrient amount reads 0 until something assigns it.
     */
    var calories: Float = 0F
    var protein: Float = 0F
    var carbohydrates: Float = 0F
    var fat: Float = 0F
    var fiber: Float = 0F
    var sugar: Float = 0F
    var sodium: Float = 0F
    var cholesterol: Float = 0F
    var potassium: Float = 0F
    var iron: Float = 0F
    var calcium: Float = 0F
    var vitaminC: Float = 0F
    var vitaminA: Float = 0F
    var vitaminD: Float = 0F
    var vitaminE: Float = 0F
    var vitaminB12: Float = 0F
    var saturatedFat: Float = 0F
    var monounsaturatedFat: Float = 0F
    var polyunsaturatedFat: Float = 0F
    var transFat: Float = 0F
    /**
     * These two camel-cased fields are separate properties from polyunsaturatedFat and
     * monounsaturatedFat above; setting one pair leaves the other unchanged.
     */
    var polyUnsaturatedFat: Float = 0F
    var monoUnsaturatedFat: Float = 0F
    var caffeine: Float = 0F
    var notes: String = ""

    companion object

    fun compareByTimestamp(other: NutritionRecord): Int {

        return if (this.timestamp < other.timestamp)
            -1
        else if (this.timestamp > other.timestamp)
            1
        else 0
    }

    override operator fun compareTo(other: NutritionRecord) = compareByTimestamp(other)

    override fun toString(): String {
        // Returns the same fixed text for every record, with no field values.
        return ("nutrition:  ")
    }

}
