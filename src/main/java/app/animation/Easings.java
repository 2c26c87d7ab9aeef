/*
 * Shared easing curves: three cubic curves built from control-point values, plus a linear identity
 * curve. Getters expose the linear, linear-out-slow-in and fast-out-slow-in curves.
 */
package app.animation;

public abstract class Easings {
    private static final Easing FAST_OUT_SLOW_IN = new CubicEasing(0.4f, 0.0f, 0.2f, 1.0f);
    private static final Easing LINEAR_OUT_SLOW_IN = new CubicEasing(0.0f, 0.0f, 0.2f, 1.0f);
    private static final Easing FAST_OUT_LINEAR_IN = new CubicEasing(0.4f, 0.0f, 1.0f, 1.0f);
    /**
     * Linear easing returns its input unchanged, so 0.25 maps to 0.25.
     */
    private static final Easing LINEAR = f -> identity(f);

    private static final float identity(float f) {
        return f;
    }

    public static final Easing getLinear() {
        return LINEAR;
    }

    public static final Easing getLinearOutSlowIn() {
        return LINEAR_OUT_SLOW_IN;
    }

    public static final Easing getFastOutSlowIn() {
        return FAST_OUT_SLOW_IN;
    }
}
