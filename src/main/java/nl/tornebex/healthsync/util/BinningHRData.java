/*
 * Holds one heart-rate sample as a start time paired with a rate, both public and zero by default.
 */
package nl.tornebex.healthsync.util;

public class BinningHRData {
    public long start_time = 0;

    public float heart_rate = 0.0f;

    public BinningHRData(long start, float hr) {
        start_time = start;
        heart_rate = hr;
    }

    public String toString() {
        return "starttime: " + start_time + " hr: " + heart_rate;
    }
}
