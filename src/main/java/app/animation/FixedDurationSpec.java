/*
 * Step-like spec for a fixed duration in milliseconds with no delay. The value holds at the
 * initial vector until the duration has elapsed, then jumps to the target. Velocity is reported as
 * the initial velocity at every time. Infinity, total duration and start velocity come from the
 * shared default helpers.
 */
package app.animation;

public final class FixedDurationSpec implements SyncDestinationConfig {
    private final int duration;

    public FixedDurationSpec(int duration) {
        this.duration = duration;
    }

    @Override
    public int getDuration() {
        return this.duration;
    }

    @Override
    public int getDelay() {
        return 0;
    }

    @Override
    public boolean isInfinite() {
        return InfinityDefaults.isInfinite(this);
    }

    @Override
    public long getDurationNanos(AnimationVector initialValue, AnimationVector targetValue, AnimationVector initialVelocity) {
        return DurationDefaults.getDurationNanos(this, initialValue, targetValue, initialVelocity);
    }

    @Override
    public AnimationVector getVelocityAt(long playTimeNanos, AnimationVector initialValue, AnimationVector targetValue, AnimationVector initialVelocity) {
        return initialVelocity;
    }

    @Override
    public AnimationVector getValueAtTime(long playTimeNanos, AnimationVector initialValue, AnimationVector targetValue, AnimationVector initialVelocity) {
        // Duration is in milliseconds and play time in nanoseconds, hence the 1,000,000 factor.
        // With duration 300, a play time of 299,999,999 ns still returns the initial value, while
        // 300,000,000 ns returns the target.
        if (playTimeNanos < getDuration() * 1000000L) {
            return initialValue;
        }
        return targetValue;
    }

    @Override
    public AnimationVector getVelocityFromStart(AnimationVector initialValue, AnimationVector targetValue, AnimationVector initialVelocity) {
        return VelocityDefaults.getVelocityFromStart(this, initialValue, targetValue, initialVelocity);
    }
}
