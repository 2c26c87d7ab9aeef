/*
 * Mutable heart-rate sample or bin spanning start_time to end_time, with static helpers for the
 * largest and smallest heart_rate in a list.
 */
package nl.tornebex.healthsync.data;

import androidx.annotation.NonNull;

import java.util.List;

public class BinningHRData {
    public long start_time;
    public long end_time;
    public float heart_rate;
    public float heart_rate_min;
    public float heart_rate_max;

    /**
     * end_time, min and max stay 0 here, whereas the three-argument constructor seeds min and max
     * with hr.
     */
    public BinningHRData(long start_t, float hr) {
        start_time = start_t;
        end_time = 0;
        heart_rate = hr;
        heart_rate_min = 0;
        heart_rate_max = 0;
    }
    public BinningHRData(long start_t, long end_t, float hr) {
        start_time = start_t;
        end_time = end_t;
        heart_rate = hr;
        heart_rate_min = hr;
        heart_rate_max = hr;
    }

    @NonNull
    public String toString() {
        String str = " start time: " + start_time
                + " end time: " + end_time
                + " hr: " + heart_rate
                + " hr min: " + heart_rate_min
                + " hr max: " + heart_rate_max;
        return str;
    }

    /**
     * Starts from 0, so an empty list, or one with only negative rates, gives 0.
     */
    public static float getMax(List<BinningHRData> hrdata){
        float max = 0;

        for (BinningHRData hr_data : hrdata) {
            if (max < hr_data.heart_rate)
                max = hr_data.heart_rate;
        }

        return max;
    }

    /**
     * 0 stands for "not yet set", so a zero rate is never kept: rates [0, 70, 60] give 60, and an
     * empty list gives 0.
     */
    public static float getMin(List<BinningHRData> hrdata){
        float min = 0;

        for (BinningHRData hr_data : hrdata) {
            if ((min == 0)||(min > hr_data.heart_rate))
                min = hr_data.heart_rate;
        }

        return min;
    }
}
