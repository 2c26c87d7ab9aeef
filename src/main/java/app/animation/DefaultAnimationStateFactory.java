/*
 * Factory that ignores the converter passed to create and returns a new FloatVectorizedState over
 * the same FloatStateSpec on each call.
 */
package app.animation;

final class DefaultAnimationStateFactory implements AnimationStateFactory {
    private final FloatStateSpec delegate;

    public DefaultAnimationStateFactory(FloatStateSpec delegate) {
        this.delegate = delegate;
    }

    @Override
    public VectorizedState create(SyncDirection typeConverter) {
        return new FloatVectorizedState(this.delegate);
    }
}
