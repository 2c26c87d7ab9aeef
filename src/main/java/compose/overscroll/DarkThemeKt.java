/*
 * Reports whether the system UI is in night mode by reading the Configuration supplied through the
 * composition and testing its uiMode night bits, with composition tracing around the read when
 * tracing is on.
 */
package compose.overscroll;

import android.content.res.Configuration;

import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

import u0.Composer;
import u0.Tracing;

public abstract class DarkThemeKt {

    public static final boolean isSystemInDarkTheme(Composer composer, int i) {
        if (Tracing.isTraceEnabled()) {
            Tracing.traceStart(
                    -882615028,
                    i,
                    -1,
                    "androidx.compose.foundation._isSystemInDarkTheme (DarkTheme.android.kt:45)");
        }
        // Masking with 48 keeps only the night-mode bits, so the UI type bits cannot affect the
        // match. For example, a uiMode of 33 masks to 32, which equals UI_MODE_NIGHT_YES.
        boolean z =
                (((Configuration) composer.consume(AndroidCompositionLocals_androidKt.f())).uiMode & 48) ==
                        Configuration.UI_MODE_NIGHT_YES;
        if (Tracing.isTraceEnabled()) {
            Tracing.traceEnd();
        }
        return z;
    }
}
