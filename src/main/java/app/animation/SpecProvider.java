/*
 * Produces a VectorSpec for a type converter.
 */
package app.animation;

public interface SpecProvider extends HrvData {
    VectorSpec createSpec(SyncDirection syncDirection);
}
