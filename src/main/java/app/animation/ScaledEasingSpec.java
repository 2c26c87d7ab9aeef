/*
 * Vector spec that forwards every query (infinity, duration, value, velocity and start velocity)
 * to a FloatVectorSpec built over an AnimationsSource. The public constructor derives that source
 * from its vector argument and the start and end velocities through AnimationsSources.create. It
 * then hands the source to the private constructor, which wraps it.
 */
package app.animation;

public final class ScaledEasingSpec implements VectorSpec {
    private final FloatVectorSpec delegate;
    private final float startVelocity;
    private final float endVelocity;

    /**
     * Private, so any outside construction goes through the public constructor, which builds the
     * AnimationsSource.
     */
    private ScaledEasingSpec(float startVelocity, float endVelocity, AnimationsSource animations) {
        this.delegate = new FloatVectorSpec(animations);
        this.startVelocity = startVelocity;
        this.endVelocity = endVelocity;
    }

    @Override
    public boolean isInfinite() {
        return this.delegate.isInfinite();
    }

    @Override
    public long getDurationNanos(AnimationVector initialValue, AnimationVector targetValue, AnimationVector initialVelocity) {
        return this.delegate.getDurationNanos(initialValue, targetValue, initialVelocity);
    }

    @Override
    public AnimationVector getVelocityAt(long playTimeNanos, AnimationVector initialValue, AnimationVector targetValue, AnimationVector initialVelocity) {
        return this.delegate.getVelocityAt(playTimeNanos, initialValue, targetValue, initialVelocity);
    }

    @Override
    public AnimationVector getValueAtTime(long playTimeNanos, AnimationVector initialValue, AnimationVector targetValue, AnimationVector initialVelocity) {
        return this.delegate.getValueAtTime(playTimeNanos, initialValue, targetValue, initialVelocity);
    }

    @Override
    public AnimationVector getVelocityFromStart(AnimationVector initialValue, AnimationVector targetValue, AnimationVector initialVelocity) {
        return this.delegate.getVelocityFromStart(initialValue, targetValue, initialVelocity);
    }

    public ScaledEasingSpec(float startVelocity, float endVelocity, AnimationVector s) {
        // The same start and end velocities reach both AnimationsSources.create and the stored
        // fields, so the source and the fields agree.
        this(startVelocity, endVelocity, AnimationsSources.create(s, startVelocity, endVelocity));
    }
}
