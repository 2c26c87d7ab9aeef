/*
 * Mutable record of one moment's live workout readings tied to a start time; a zero or negative
 * field counts as absent when records are merged.
 */
package nl.tornebex.healthsync.util;

public class LiveData {
    public int segment = 1;
    public float calorie = 0.0f;
    public float distance = 0.0f;
    public float heart_rate = 0.0f;
    public float cadence = 0.0f;
    public int count = 0;
    public float power = 0.0f;
    public float speed = 0.0f;
    public long start_time = 0;

    public LiveData(long start) {
        start_time = start;
    }

    /**
     * Copies start_time and the measured values; segment is not transferred, so the copy holds the
     * default 1.
     */
    public LiveData copy() {
        LiveData copy = new LiveData(start_time);
        copy.calorie = calorie;
        copy.distance = distance;
        copy.heart_rate = heart_rate;
        copy.cadence = cadence;
        copy.count = count;
        copy.power = power;
        copy.speed = speed;

        return copy;
    }

    /**
     * Only values above zero overwrite, so merging a reading with calorie 0 and hr 72 sets
     * heart_rate to 72 and keeps the old calorie; a null argument changes nothing, and start_time
     * and segment are never touched.
     */
    public void mergeWith(LiveData l) {
        if (l == null) {
            return;
        }
        if (l.calorie > 0) {
            calorie = l.calorie;
        }
        if (l.distance > 0) {
            distance = l.distance;
        }
        if (l.heart_rate > 0) {
            heart_rate = l.heart_rate;
        }
        if (l.cadence > 0) {
            cadence = l.cadence;
        }
        if (l.count > 0) {
            count = l.count;
        }
        if (l.power > 0) {
            power = l.power;
        }
        if (l.speed > 0) {
            speed = l.speed;
        }
    }

    public LiveData(long start, float hr) {
        start_time = start;
        heart_rate = hr;
    }

    public String toString() {
        return "starttime: " + start_time + " segment: "  + segment + " cal: " + calorie +
                " dist: " + distance + " hr: " + heart_rate + " cad: " + cadence + " count: " + count + " power: " + power +
        " speed: " + speed;
    }
}
