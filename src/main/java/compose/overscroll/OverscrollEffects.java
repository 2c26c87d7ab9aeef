/*
 * Holds up to eight edge effects, a start and an end effect for each of the four sides, all
 * created lazily with one color and resized together. The get methods create an effect on first
 * use through createEdgeEffect, which applies the stored color and, once a size is known, that
 * size. setSize records the packed size for later creations and pushes it to every effect already
 * made, and finish stops every existing effect. The Stretched and Animating queries read the
 * fields without creating anything, so an effect that was never requested counts as idle.
 */
package compose.overscroll;

import android.content.Context;
import android.widget.EdgeEffect;

import androidx.compose.foundation.gestures.Orientation;

import w2.Size;

final class OverscrollEffects {
    private final Context context;
    /**
     * Applied to every effect at creation; it is fixed for the life of this object.
     */
    private final int color;
    /**
     * Packed size, holding two 32-bit ints. It stays at the zero value until setSize is called,
     * and while it is zero new effects are created without a setSize call.
     */
    private long size;
    /**
     * Each effect stays null until its getter is first called.
     */
    private EdgeEffect topStart;
    private EdgeEffect bottomStart;
    private EdgeEffect leftStart;
    private EdgeEffect rightStart;
    private EdgeEffect topEnd;
    private EdgeEffect bottomEnd;
    private EdgeEffect leftEnd;
    private EdgeEffect rightEnd;

    public OverscrollEffects(Context context, int i) {
        this.context = context;
        this.color = i;
        Size.Companion companion = Size.Companion;
        this.size = companion.getZeroPacked();
    }

    /**
     * Reads the field without creating the effect, so the result may be null.
     */
    public static final EdgeEffect bottomStartOf(OverscrollEffects effects) {
        return effects.bottomStart;
    }

    public static final EdgeEffect leftStartOf(OverscrollEffects effects) {
        return effects.leftStart;
    }

    public static final EdgeEffect rightStartOf(OverscrollEffects effects) {
        return effects.rightStart;
    }

    public static final EdgeEffect topStartOf(OverscrollEffects effects) {
        return effects.topStart;
    }

    /**
     * Always builds a new effect; the lazy getters are what cache it.
     */
    private final EdgeEffect createEdgeEffect(Orientation orientation) {
        EdgeEffect createEdgeEffect = EdgeEffectCompat.INSTANCE.createEdgeEffect(this.context);
        int i = this.color;
        createEdgeEffect.setColor(i);
        // A zero size means no size has been set yet, so the effect is left unsized.
        if (!Size.isEqual(this.size, Size.Companion.getZeroPacked())) {
            // Vertical effects take the high half as width and the low half as height, and
            // horizontal ones get the two swapped. For example, packed (1080, 2000) gives
            // 1080x2000 for top and bottom and 2000x1080 for left and right.
            if (orientation == Orientation.Vertical) {
                long j = this.size;
                int i2 = (int) (j >> 32);
                int j2 = (int) (j & (long) 0xffffffffL);
                createEdgeEffect.setSize(i2, j2);
            } else {
                long j3 = this.size;
                int j4 = (int) (j3 >> 32);
                int i22 = (int) (j3 & (long) 0xffffffffL);
                createEdgeEffect.setSize(i22, j4);
            }
        }
        return createEdgeEffect;
    }

    /**
     * A null effect was never created, so it counts as not animating; otherwise it animates until
     * isFinished becomes true.
     */
    private final boolean isAnimating(EdgeEffect edgeEffect) {
        if (edgeEffect == null) {
            return false;
        }
        return !edgeEffect.isFinished();
    }

    /**
     * Stretched means a nonzero distance. Below API 31 getDistance returns 0, so this is always
     * false there.
     */
    private final boolean isStretched(EdgeEffect edgeEffect) {
        if (edgeEffect == null) {
            return false;
        }
        return !(EdgeEffectCompat.INSTANCE.getDistance(edgeEffect) == 0.0f);
    }

    public final boolean isTopEndStretched() {
        return isStretched(this.topEnd);
    }

    public final boolean isTopStartStretched() {
        return isStretched(this.topStart);
    }

    /**
     * Stores the size first so that effects created later get it, then resizes each existing
     * effect with the same orientation swap that createEdgeEffect uses.
     */
    public final void setSize(long j) {
        this.size = j;
        EdgeEffect edgeEffect = this.topStart;
        if (edgeEffect != null) {
            edgeEffect.setSize((int) (j >> 32), (int) (j & (long) 0xffffffffL));
        }
        EdgeEffect edgeEffect2 = this.bottomStart;
        if (edgeEffect2 != null) {
            edgeEffect2.setSize((int) (j >> 32), (int) (j & (long) 0xffffffffL));
        }
        EdgeEffect edgeEffect3 = this.leftStart;
        if (edgeEffect3 != null) {
            // Left and right edges are horizontal, so the low half goes first.
            edgeEffect3.setSize((int) (j & (long) 0xffffffffL), (int) (j >> 32));
        }
        EdgeEffect edgeEffect4 = this.rightStart;
        if (edgeEffect4 != null) {
            edgeEffect4.setSize((int) (j & (long) 0xffffffffL), (int) (j >> 32));
        }
        EdgeEffect edgeEffect5 = this.topEnd;
        if (edgeEffect5 != null) {
            edgeEffect5.setSize((int) (j >> 32), (int) (j & (long) 0xffffffffL));
        }
        EdgeEffect edgeEffect6 = this.bottomEnd;
        if (edgeEffect6 != null) {
            edgeEffect6.setSize((int) (j >> 32), (int) (j & (long) 0xffffffffL));
        }
        EdgeEffect edgeEffect7 = this.leftEnd;
        if (edgeEffect7 != null) {
            edgeEffect7.setSize((int) (j & (long) 0xffffffffL), (int) (j >> 32));
        }
        EdgeEffect edgeEffect8 = this.rightEnd;
        if (edgeEffect8 != null) {
            edgeEffect8.setSize((int) (j & (long) 0xffffffffL), (int) (j >> 32));
        }
    }

    /**
     * Finishes only the effects that exist and creates none.
     */
    public final void finish() {
        EdgeEffect edgeEffect = this.topStart;
        if (edgeEffect != null) {
            edgeEffect.finish();
        }
        EdgeEffect edgeEffect2 = this.bottomStart;
        if (edgeEffect2 != null) {
            edgeEffect2.finish();
        }
        EdgeEffect edgeEffect3 = this.leftStart;
        if (edgeEffect3 != null) {
            edgeEffect3.finish();
        }
        EdgeEffect edgeEffect4 = this.rightStart;
        if (edgeEffect4 != null) {
            edgeEffect4.finish();
        }
        EdgeEffect edgeEffect5 = this.topEnd;
        if (edgeEffect5 != null) {
            edgeEffect5.finish();
        }
        EdgeEffect edgeEffect6 = this.bottomEnd;
        if (edgeEffect6 != null) {
            edgeEffect6.finish();
        }
        EdgeEffect edgeEffect7 = this.leftEnd;
        if (edgeEffect7 != null) {
            edgeEffect7.finish();
        }
        EdgeEffect edgeEffect8 = this.rightEnd;
        if (edgeEffect8 != null) {
            edgeEffect8.finish();
        }
    }

    /**
     * Lazily creates and caches the effect, so repeated calls return the same instance. Top and
     * bottom use vertical orientation.
     */
    public final EdgeEffect getBottomStart() {
        EdgeEffect edgeEffect = this.bottomStart;
        if (edgeEffect == null) {
            edgeEffect = createEdgeEffect(Orientation.Vertical);
            this.bottomStart = edgeEffect;
        }
        return edgeEffect;
    }

    public final EdgeEffect getBottomEnd() {
        EdgeEffect edgeEffect = this.bottomEnd;
        if (edgeEffect == null) {
            edgeEffect = createEdgeEffect(Orientation.Vertical);
            this.bottomEnd = edgeEffect;
        }
        return edgeEffect;
    }

    /**
     * Left and right use horizontal orientation, so the stored size reaches them with its
     * dimensions swapped.
     */
    public final EdgeEffect getLeftStart() {
        EdgeEffect edgeEffect = this.leftStart;
        if (edgeEffect == null) {
            edgeEffect = createEdgeEffect(Orientation.Horizontal);
            this.leftStart = edgeEffect;
        }
        return edgeEffect;
    }

    public final EdgeEffect getLeftEnd() {
        EdgeEffect edgeEffect = this.leftEnd;
        if (edgeEffect == null) {
            edgeEffect = createEdgeEffect(Orientation.Horizontal);
            this.leftEnd = edgeEffect;
        }
        return edgeEffect;
    }

    public final EdgeEffect getRightStart() {
        EdgeEffect edgeEffect = this.rightStart;
        if (edgeEffect == null) {
            edgeEffect = createEdgeEffect(Orientation.Horizontal);
            this.rightStart = edgeEffect;
        }
        return edgeEffect;
    }

    public final EdgeEffect getRightEnd() {
        EdgeEffect edgeEffect = this.rightEnd;
        if (edgeEffect == null) {
            edgeEffect = createEdgeEffect(Orientation.Horizontal);
            this.rightEnd = edgeEffect;
        }
        return edgeEffect;
    }

    public final EdgeEffect getTopStart() {
        EdgeEffect edgeEffect = this.topStart;
        if (edgeEffect == null) {
            edgeEffect = createEdgeEffect(Orientation.Vertical);
            this.topStart = edgeEffect;
        }
        return edgeEffect;
    }

    public final EdgeEffect getTopEnd() {
        EdgeEffect edgeEffect = this.topEnd;
        if (edgeEffect == null) {
            edgeEffect = createEdgeEffect(Orientation.Vertical);
            this.topEnd = edgeEffect;
        }
        return edgeEffect;
    }

    /**
     * Animating queries exist only for the start effects, and each returns false while its effect
     * is null.
     */
    public final boolean isBottomStartAnimating() {
        return isAnimating(this.bottomStart);
    }

    public final boolean isBottomEndStretched() {
        return isStretched(this.bottomEnd);
    }

    public final boolean isBottomStartStretched() {
        return isStretched(this.bottomStart);
    }

    public final boolean isLeftStartAnimating() {
        return isAnimating(this.leftStart);
    }

    public final boolean isLeftEndStretched() {
        return isStretched(this.leftEnd);
    }

    public final boolean isLeftStartStretched() {
        return isStretched(this.leftStart);
    }

    public final boolean isRightStartAnimating() {
        return isAnimating(this.rightStart);
    }

    public final boolean isRightEndStretched() {
        return isStretched(this.rightEnd);
    }

    public final boolean isRightStartStretched() {
        return isStretched(this.rightStart);
    }

    public final boolean isTopStartAnimating() {
        return isAnimating(this.topStart);
    }
}
