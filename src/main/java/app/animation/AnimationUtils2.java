/*
 * Static helpers. createAnimation converts the initial velocity to a vector with the converter's
 * to-vector function, then builds a VectorAnimation. getDurationMillis truncates nanoseconds to
 * whole milliseconds, so 1,999,999 ns gives 1.
 */
package app.animation;

public abstract class AnimationUtils2 {
    public static final VectorAnimation createAnimation(HrvData data, SyncDirection converter, Object initialValue, Object targetValue, Object initialVelocityVector) {
        return new VectorAnimation(data, converter, initialValue, targetValue, (AnimationVector) converter.getToVector().invoke(initialVelocityVector));
    }

    public static final long getDurationMillis(AnimationState state) {
        return state.getDurationNanos() / 1000000L;
    }
}
