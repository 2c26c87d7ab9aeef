/*
 * Gives callers one EdgeEffect API across platform versions. On API 31 and above it delegates
 * creation, distance and pull to EdgeEffectApi31; below that it falls back to LegacyEdgeEffect and
 * plain EdgeEffect calls. absorb combines FlingCalculator's travel estimate with getDistance to
 * decide whether the edge takes a fling.
 */
package compose.overscroll;

import android.content.Context;
import android.os.Build;
import android.widget.EdgeEffect;

import androidx.compose.ui.unit.Density;

import yh.NumberRounding;

public final class EdgeEffectCompat {
    public static final EdgeEffectCompat INSTANCE = new EdgeEffectCompat();

    private EdgeEffectCompat() {
    }

    public final float absorb(EdgeEffect edgeEffect, float f, float f2, Density density) {
        // The fling is absorbed only when its projected travel fits within the current stretch
        // scaled by f2, and then f is returned; otherwise the result is 0. Below API 31
        // getDistance is 0, so the right side is always 0.
        if (FlingCalculator.getFlingDistance(density, f) <= getDistance(edgeEffect) * f2) {
            absorbEdge(edgeEffect, NumberRounding.roundToInt(f));
            return f;
        }
        return 0.0F;
    }

    public final EdgeEffect createEdgeEffect(Context context) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.INSTANCE.create(context, null);
        }
        return new LegacyEdgeEffect(context);
    }

    public final float getDistance(EdgeEffect edgeEffect) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.INSTANCE.getDistance(edgeEffect);
        }
        return 0.0F;
    }

    /**
     * Before API 31, onAbsorb is issued only to a finished effect, so an effect that is still
     * running is not restarted.
     */
    public final void absorbEdge(EdgeEffect edgeEffect, int i) {
        if (Build.VERSION.SDK_INT >= 31) {
            edgeEffect.onAbsorb(i);
            return;
        }
        if (edgeEffect.isFinished()) {
            edgeEffect.onAbsorb(i);
        }
    }

    /**
     * Below API 31 the pull is always applied and the whole delta f is reported as consumed.
     */
    public final float pullDistance(EdgeEffect edgeEffect, float f, float f2) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.INSTANCE.pullDistance(edgeEffect, f, f2);
        }
        edgeEffect.onPull(f, f2);
        return f;
    }

    /**
     * LegacyEdgeEffect receives the velocity f through its own release. Any other effect calls
     * onRelease and ignores f.
     */
    public final void releaseEdge(EdgeEffect edgeEffect, float f) {
        if (edgeEffect instanceof LegacyEdgeEffect) {
            ((LegacyEdgeEffect) edgeEffect).release(f);
        } else {
            edgeEffect.onRelease();
        }
    }

}
