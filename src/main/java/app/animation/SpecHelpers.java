/*
 * Default helpers for float specs. getValue evaluates the value at the spec's own duration, which
 * is its end value. createSpec defers to the spec's createVectorizedSpec. createVectorizedSpec
 * wraps the spec in a FloatVectorSpec and ignores the converter.
 */
package app.animation;

public abstract class SpecHelpers {
    public static float getValue(FloatSpecProvider spec, float initialValue, float targetValue, float initialVelocity) {
        return spec.getValueAt(spec.getDurationNanos(initialValue, targetValue, initialVelocity), initialValue, targetValue, initialVelocity);
    }

    public static BoundedVectorSpec createSpec(FloatSpecProvider spec, SyncDirection converter) {
        return spec.createVectorizedSpec(converter);
    }

    public static FloatVectorSpec createVectorizedSpec(FloatSpecProvider spec, SyncDirection converter) {
        return new FloatVectorSpec(spec);
    }
}
