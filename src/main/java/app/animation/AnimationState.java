/*
 * Contract for an animation that is queried by play time in nanoseconds for its value, its
 * velocity and whether it has finished.
 */
package app.animation;

public interface AnimationState {
    long getDurationNanos();

    Object getTargetValue();

    AnimationVector getVelocityAt(long playTimeNanos);

    Object getValueAt(long playTimeNanos);

    SyncDirection getTypeConverter();

    boolean isFinished();

    boolean isFinishedAt(long playTimeNanos);
}
