/*
 * Orders HrvData values by ascending timestamp; equal timestamps compare as equal.
 */
package nl.tornebex.healthsync.util

import app.health.HrvData
import java.util.Comparator

class BySampleTimeA : Comparator<HrvData> {
    override fun compare(a: HrvData, b: HrvData): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
