/*
 * SpecProvider that also returns a SyncDestinationConfig for a converter.
 */
package app.animation;

public interface VectorSpecProvider extends SpecProvider {
    SyncDestinationConfig createVectorSpec(SyncDirection syncDirection);
}
