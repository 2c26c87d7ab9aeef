/*
 * Transition state that keeps its current value and its target in two separate observable holders,
 * both seeded with the constructor argument. setValue and setTarget change them independently.
 * observe and dispose do nothing here, so no owner is tracked.
 */
package app.animation;

import state.MutableValue;
import state.States;

public final class AnimationValueState extends TransitionStateBase {
    public static final int SENTINEL = 0;
    private final MutableValue valueState;
    private final MutableValue targetState;

    public AnimationValueState(Object obj) {
        super(null);
        this.valueState = States.newState(obj, null, 2, null);
        this.targetState = States.newState(obj, null, 2, null);
    }

    @Override
    public Object getValue() {
        return this.valueState.getValue();
    }

    @Override
    public void observe(TransitionOwner owner) {
    }

    public void setTarget(Object obj) {
        this.targetState.setValue(obj);
    }

    @Override
    public void setValue(Object obj) {
        this.valueState.setValue(obj);
    }

    @Override
    public Object getTarget() {
        return this.targetState.getValue();
    }

    @Override
    public void dispose() {
    }
}
