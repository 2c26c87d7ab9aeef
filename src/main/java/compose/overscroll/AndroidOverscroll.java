/*
 * Builds the Android overscroll factory from composition locals and gives each scroll source a
 * scale. rememberOverscrollFactory reads the context, density and overscroll state from the
 * composition scope, and builds an AndroidOverscrollFactory only when a state is present.
 * overscrollScaleFor forwards to scaleForDirection.
 */
package compose.overscroll;

import android.content.Context;

import androidx.compose.foundation.layout.z_2;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;
import androidx.compose.ui.platform.l1_2;

import a0.PaddingValues;

import n1.ColorKt;

import u0.CompositionScope;

import w2.Density;

import y1.ScrollSource;

public abstract class AndroidOverscroll {
    private static final long overscrollColor = ColorKt.Color(4284900966L);
    private static final PaddingValues defaultPadding =
            z_2.g(0F, 0F, 3, null);

    public static final float overscrollScaleFor(int i) {
        return scaleForDirection(i);
    }

    /**
     * Returns null when the overscroll local yields no state, so callers must handle that case.
     * Otherwise the state's color and size configure the factory, along with the consumed context
     * and density.
     */
    public static final OverscrollFactory rememberOverscrollFactory(CompositionScope compositionScope) {
        Context context = (Context) compositionScope.consume(AndroidCompositionLocals_androidKt.g());
        Density density = (Density) compositionScope.consume(l1_2.f());
        OverscrollState overscrollState =
                (OverscrollState) compositionScope.consume(OverscrollLocals.getLocalOverscrollFactory());
        AndroidOverscrollFactory androidOverscrollFactory = null;
        if (overscrollState == null) {
            return null;
        }
        androidOverscrollFactory = new AndroidOverscrollFactory(
                context, density, overscrollState.getColor(), overscrollState.getSize(), null);
        return androidOverscrollFactory;
    }

    /**
     * Wheel input scales by 4 and every other source by 1, so a wheel delta gets 4F and a touch
     * drag 1F.
     */
    private static final float scaleForDirection(int i) {
        return ScrollSource.isSource(i, ScrollSource.Companion.getWheel()) ? 4F : 1F;
    }
}
