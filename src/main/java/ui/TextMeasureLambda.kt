/*
 * Captures every text-layout setting as a constructor property so that measurement can be passed
 * around as a two-argument function object implementing p_2. When invoked, it forwards all
 * eighteen stored values unchanged, followed by its two call arguments, to measureContent and
 * returns whatever that call produces.
 */
package ui

import androidx.compose.ui.layout.z1_2
import androidx.compose.ui.text.f3_2
import kotlin.jvm.internal.m0_2
import p2.e0_2
import p2.l_2
import p2.z_2
import v2.i_2
import v2.j_2
import w2.b_2
import wh.p_2

/**
 * fontSize, letterSpacing, lineHeight and textIndent are held as raw Long values and passed on
 * without conversion, and unset nullable style fields are forwarded as null.
 */
internal class TextMeasureLambda(
    val fontFamilyResolver: m0_2,
    val text: String,
    val maskChar: Char,
    val fontSize: Long,
    val letterSpacing: Long,
    val fontWeight: z_2?,
    val fontStyle: e0_2?,
    val fontSynthesis: l_2?,
    val lineHeight: Long,
    val textAlign: j_2?,
    val textDirection: i_2?,
    val textIndent: Long,
    val softWrap: Boolean,
    val textStyle: f3_2,
    val ellipsis: String,
    val onTextLayout: wh.l_2?,
    val maxLines: Int,
    val placeholders: List<*>
) : p_2<z1_2, b_2, Any> {

    /**
     * The argument order must match measureContent's parameter list, with p1 and p2 appended last,
     * so any change to that signature has to be mirrored here.
     */
    override operator fun invoke(p1: z1_2, p2: b_2): Any {
        return measureContent(
            fontFamilyResolver,
            text,
            maskChar,
            fontSize,
            letterSpacing,
            fontWeight,
            fontStyle,
            fontSynthesis,
            lineHeight,
            textAlign,
            textDirection,
            textIndent,
            softWrap,
            textStyle,
            ellipsis,
            onTextLayout,
            maxLines,
            placeholders,
            p1,
            p2
        )
    }
}
