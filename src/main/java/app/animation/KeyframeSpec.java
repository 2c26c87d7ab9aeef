/*
 * Spec with a start delay and a duration in milliseconds, shaped by an easing curve. The value and
 * velocity at a play time come from a FloatVectorSpec, built once in the constructor around a
 * FitExporter that holds the same delay, duration and easing. Infinity, total duration and start
 * velocity use the shared default helpers.
 */
package app.animation;

public final class KeyframeSpec implements SyncDestinationConfig {
    private final int delay;
    private final int duration;
    private final Easing easing;
    private final FloatVectorSpec delegate;

    public KeyframeSpec(int delay, int duration, Easing easing) {
        this.delay = delay;
        this.duration = duration;
        this.easing = easing;
        // Must come after delay and duration are assigned, because getDelay and getDuration read
        // those fields; any earlier, they would still hold 0.
        this.delegate = new FloatVectorSpec(new FitExporter(getDelay(), getDuration(), easing));
    }

    @Override
    public int getDelay() {
        return this.delay;
    }

    @Override
    public int getDuration() {
        return this.duration;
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
        // Forwards unchanged to the delegate, so delay and easing take effect only through the
        // FitExporter.
        return this.delegate.getVelocityAt(playTimeNanos, initialValue, targetValue, initialVelocity);
    }

    @Override
    public AnimationVector getValueAtTime(long playTimeNanos, AnimationVector initialValue, AnimationVector targetValue, AnimationVector initialVelocity) {
        return this.delegate.getValueAtTime(playTimeNanos, initialValue, targetValue, initialVelocity);
    }

    @Override
    public AnimationVector getVelocityFromStart(AnimationVector initialValue, AnimationVector targetValue, AnimationVector initialVelocity) {
        return VelocityDefaults.getVelocityFromStart(this, initialValue, targetValue, initialVelocity);
    }
}
