/*
 * Immutable pair of the state an animation ended in and the reason it ended. Both are fixed at
 * construction and read back through getters. toString prints them as
 * AnimationResult(endReason=..., endState=...), reason first, whatever order the constructor takes
 * them in.
 */
package app.animation;

import androidx.compose.animation.core.AnimationEndReason;

public final class AnimationResult {
    private final ActivityFitSync endState;
    private final AnimationEndReason endReason;

    public AnimationResult(ActivityFitSync endState, AnimationEndReason endReason) {
        this.endState = endState;
        this.endReason = endReason;
    }

    public final AnimationEndReason getEndReason() {
        return this.endReason;
    }

    public final ActivityFitSync getEndState() {
        return this.endState;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AnimationResult(endReason=");
        sb.append(this.endReason);
        sb.append(", endState=");
        sb.append(this.endState);
        sb.append(')');
        return sb.toString();
    }
}
