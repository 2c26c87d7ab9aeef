package ui

import androidx.compose.ui.graphics.ColorFilter

/**
 * Specification for an icon to display.
 */
internal sealed class IconSpec {

    /**
     * With colorFilter left null, the drawable is drawn without a filter.
     */
    data class Drawable(
        val id: Int,
        val contentDescription: Int,
        val colorFilter: ColorFilter? = null,
    ) : IconSpec()
}
