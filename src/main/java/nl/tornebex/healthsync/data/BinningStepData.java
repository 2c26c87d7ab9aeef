/*
 * Mutable accumulator for step count, distance, speed and calories, all starting at zero.
 */
package nl.tornebex.healthsync.data;

public class BinningStepData {
    public int count = 0;
    public float distance = 0;
    public float speed = 0;
    public float calorie = 0;
}
