/*
 * Static entry point that wraps a FloatStateSpec in the default AnimationStateFactory
 * implementation.
 */
package app.animation;

public abstract class AnimationStateFactories {
    public static final AnimationStateFactory createFactory(FloatStateSpec delegate) {
        return new DefaultAnimationStateFactory(delegate);
    }
}
