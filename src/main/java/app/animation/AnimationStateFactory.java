/*
 * Builds a VectorizedState for a given type converter.
 */
package app.animation;

public interface AnimationStateFactory {
    VectorizedState create(SyncDirection syncDirection);
}
