/*
 * Orders NutritionRecord values by ascending timestamp only, using compareValues; equal timestamps
 * compare as equal.
 */
package nl.tornebex.healthsync.util

import app.health.NutritionRecord
import java.util.Comparator

class ByUnitDateComparator : Comparator<NutritionRecord> {
    override fun compare(a: NutritionRecord, b: NutritionRecord): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
