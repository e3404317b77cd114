package app.renlevo.desktop.scenes

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.LyricEasing
import app.renlevo.android.model.LyricRole
import app.renlevo.android.model.LyricsFontSize
import app.renlevo.desktop.AppTypography
import kotlin.math.roundToInt

/** Highlighted lines use the lyrics font size factor; others scale with the layout multiplier [f]. */
fun highlightFontSize(highlight: Boolean, f: Float, lyricsFontSize: LyricsFontSize): Float {
    // Highlighted lines ignore f and other lines ignore lyricsFontSize, so with f = 1.2 a plain
    // line is 24 sp.
    return if (highlight) 17f * lyricsFontSize.factor else 20f * f
}

fun dimFontSize(highlight: Boolean, f: Float, lyricsFontSize: LyricsFontSize): Float {
    return if (highlight) 15f * lyricsFontSize.factor else 16f * f
}

/**
 * The shadow is applied only to the selected line.
 */
fun textStyleFor(selected: Boolean, highlight: Boolean, f: Float, lyricsFontSize: LyricsFontSize, rainbowShadow: Shadow?): TextStyle {
    val sz = highlightFontSize(highlight, f, lyricsFontSize)
    return AppTypography.lyricLineStyle().copy(
        fontSize = sz.sp,
        fontWeight = FontWeight.Bold,
        shadow = if (selected) rainbowShadow else null
    )
}

fun alignmentFor(role: LyricRole): TextAlign = when (role) {
    LyricRole.LEAD -> TextAlign.Start
    LyricRole.OTHER -> TextAlign.End
    LyricRole.TOGETHER -> TextAlign.Center
}

/**
 * Shrinks the measured height by twice the eased offset (at most half the
 * height) and shifts the content up by that offset, keeping the line's
 * center in place.
 */
fun offsetToAlignCenter(
    modifier: Modifier,
    f: Float,
    targetScale: () -> Float,
): Modifier = modifier.layout { measurable, constraints ->
    val p = measurable.measure(constraints)
    // A negative eased ratio becomes a positive offset, capped at half the height so the reported
    // height stays non-negative. For example, height 40 with offset 8 gives a 24-tall layout
    // placed at y = -8.
    val grexy = (-LyricEasing.ratioScaled(f, targetScale()))
        .let { it.roundToInt() }
        .coerceAtMost(p.height / 2)
    layout(p.width, p.height - 2 * grexy) {
        p.place(0, -grexy)
    }
}
