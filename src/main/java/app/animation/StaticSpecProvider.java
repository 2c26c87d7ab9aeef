/*
 * Provider of FixedDurationSpec instances for one duration. createSpec and createVectorSpec both
 * build a new spec on each call and ignore the converter.
 */
package app.animation;

public final class StaticSpecProvider implements VectorSpecProvider {
    private final int duration;

    public StaticSpecProvider(int duration) {
        this.duration = duration;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash use only the duration, so two providers built with 300 are equal and
        // both hash to 300.
        return (obj instanceof StaticSpecProvider) && ((StaticSpecProvider) obj).duration == this.duration;
    }

    @Override
    public int hashCode() {
        return this.duration;
    }

    @Override
    public VectorSpec createSpec(SyncDirection typeConverter) {
        return createVectorSpec(typeConverter);
    }

    @Override
    public SyncDestinationConfig createVectorSpec(SyncDirection typeConverter) {
        return new FixedDurationSpec(this.duration);
    }
}
