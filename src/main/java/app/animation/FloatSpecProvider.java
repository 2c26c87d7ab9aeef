/*
 * Float-valued spec contract. From an initial value, target and initial velocity it reports
 * duration in nanoseconds, the value and velocity at a play time, and the end value. It can also
 * build a vector spec.
 */
package app.animation;

public interface FloatSpecProvider extends HrvData {
    FloatVectorSpec createVectorizedSpec(SyncDirection converter);

    float getEndValue(float initialValue, float targetValue, float initialVelocity);

    float getVelocityAt(long playTimeNanos, float initialValue, float targetValue, float initialVelocity);

    float getValueAt(long playTimeNanos, float initialValue, float targetValue, float initialVelocity);

    long getDurationNanos(float initialValue, float targetValue, float initialVelocity);
}
