/*
 * Holds the mutable progress of one running animation. Its current value and running flag live in
 * observable holders created through States.newState. Velocity, play time and last frame time are
 * plain fields, changed only through their setters. Target, duration, converter and the finish
 * callback are fixed at construction. finish clears the running flag before it invokes the
 * callback, so the callback already sees isRunning() return false.
 */
package app.animation;

import state.MutableValue;
import state.States;

import functions.EventTimeProvider;

public final class AnimationSession {
    private final SyncDirection converter;
    private final Object targetValue;
    private final long durationNanos;
    private final EventTimeProvider onFinished;
    private final MutableValue valueState;
    private final MutableValue runningState;
    private AnimationVector velocity;
    private long playTime;
    private long lastFrameTime;

    public AnimationSession(Object initialValue, SyncDirection typeConverter, AnimationVector initialVelocityVector, long playTime, Object targetValue, long durationNanos, boolean running, EventTimeProvider onFinished) {
        this.converter = typeConverter;
        this.targetValue = targetValue;
        this.durationNanos = durationNanos;
        this.onFinished = onFinished;
        this.valueState = States.newState(initialValue, null, 2, null);
        this.velocity = AnimationVectors.copy(initialVelocityVector);
        this.playTime = playTime;
        // Long.MIN_VALUE marks that no frame time has been recorded yet; only setLastFrameTime
        // replaces it.
        this.lastFrameTime = Long.MIN_VALUE;
        this.runningState = States.newState(Boolean.valueOf(running), null, 2, null);
    }

    public final void finish() {
        setRunning(false);
        this.onFinished.invoke();
    }

    public final long getDurationNanos() {
        return this.durationNanos;
    }

    public final long getLastFrameTime() {
        return this.lastFrameTime;
    }

    public final long getPlayTime() {
        return this.playTime;
    }

    public final Object getValue() {
        return this.valueState.getValue();
    }

    /**
     * Turns the stored velocity vector back into the animated value type with the converter's
     * from-vector function; getVelocity returns the raw vector instead.
     */
    public final Object getVelocityVector() {
        return this.converter.getFromVector().invoke(this.velocity);
    }

    public final AnimationVector getVelocity() {
        return this.velocity;
    }

    public final boolean isRunning() {
        // runningState is only ever given Boolean values, by the constructor and setRunning, so
        // this cast holds.
        return ((Boolean) this.runningState.getValue()).booleanValue();
    }

    public final void setLastFrameTime(long lastFrameTime) {
        this.lastFrameTime = lastFrameTime;
    }

    public final void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public final void setRunning(boolean running) {
        this.runningState.setValue(Boolean.valueOf(running));
    }

    public final void setValue(Object obj) {
        this.valueState.setValue(obj);
    }

    public final void setVelocity(AnimationVector velocity) {
        this.velocity = velocity;
    }
}
