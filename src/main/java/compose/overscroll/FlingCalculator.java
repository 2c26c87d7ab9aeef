/*
 * Estimates how far a fling travels for a given velocity, using a decay model built from the
 * platform scroll friction and the screen density.
 */
package compose.overscroll;

import android.view.ViewConfiguration;

import androidx.compose.ui.unit.Density;

public abstract class FlingCalculator {
    private static final float scrollFriction = ViewConfiguration.getScrollFriction();
    /**
     * decayRate is about 2.358 and decayExponent about 1.358, so distance grows with velocity
     * raised to about 1.736.
     */
    private static final double decayRate = Math.log(0.78) / Math.log(0.9);
    private static final double decayExponent = decayRate - 1.0;

    public static final float getFlingDistance(Density density, float f) {
        return calculateFlingDistance(density, f);
    }

    private static final float calculateFlingDistance(Density density, float f) {
        // physical deceleration coefficient for the current density
        double gravity = density.getDensity() * 386.0878F * 160.0F * 0.84F;
        // Taking the absolute value makes the direction irrelevant. A velocity of 0 makes the log
        // negative infinity and the returned distance 0.
        double absVelocity = Math.abs(f) * 0.35F;
        float f2 = scrollFriction;
        return (float) (f2 * gravity * Math.exp(
                decayRate / decayExponent * Math.log(absVelocity / (f2 * gravity))));
    }
}
