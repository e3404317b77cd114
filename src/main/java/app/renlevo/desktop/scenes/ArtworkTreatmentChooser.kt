/*
 * Draws two settings pickers for how artwork is presented: one chooses a CoverShape, the other an
 * ArtworkLook plus a color intensity slider. Both pickers hold no state of their own; they read
 * the current values from their parameters and report user choices through callbacks, so the
 * caller must store each new value and recompose for the selection to move. Each picker lays out
 * one preview thumbnail per enum entry. Under the row it shows a wording text that depends on the
 * current value. The thumbnails share the same card size, border rules, artwork gradient and
 * placeholder text bars.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.ArtworkLook
import app.renlevo.android.model.CoverShape
import app.renlevo.android.model.settings.SettingsScreen
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopTheme
import app.renlevo.desktop.onPress
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Fixed three-stop gradient that stands in for cover art in every thumbnail, so the two pickers'
 * previews look alike; as a top-level val it is built once rather than on each recomposition.
 */
private val artworkGradient: Brush =
    Brush.linearGradient(listOf(Color(0xFF7C2F8F), Color(0xFFC9457A), Color(0xFFE8823C)))

/**
 * Lays out one Thumb per CoverShape entry, with the current shape's thumb marked. The caption
 * below it comes from pictureDescription when pictureWording is true, or from coverDescription
 * otherwise. A tap only calls onSelect; the highlight moves when the caller passes the new shape
 * back in.
 */
@Composable
fun ArtworkTreatmentChooser(
    shape: CoverShape,
    onSelect: (CoverShape) -> Unit,
    pictureWording: Boolean = false,
) {
    val colors = DesktopTheme.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each thumb captures its own entry s, so tapping the FILLED thumb calls
            // onSelect(CoverShape.FILLED) whatever shape is currently shown.
            for (s in CoverShape.entries) {
                Thumb(shape = s, selected = shape == s, onClick = { onSelect(s) })
            }
        }
        // The caption follows the current shape, not the thumb under the pointer, so it changes
        // only after the caller applies the new selection.
        Text(
            text = if (pictureWording) pictureDescription(shape) else coverDescription(shape),
            color = colors.textTertiary,
            style = AppTypography.body,
        )
    }
}

/**
 * Exhaustive when expression over both entries; adding a CoverShape entry stops compilation here
 * and in pictureDescription until both get a sentence.
 */
private fun coverDescription(shape: CoverShape): String = when (shape) {
    CoverShape.SQUARED -> "The cover sits as a square card at the top of an artist or album page, on the app background."
    CoverShape.FILLED -> "The cover fills the top of the page edge to edge, with the name on it."
}

private fun pictureDescription(shape: CoverShape): String = when (shape) {
    CoverShape.SQUARED -> "The picture sits as a square card at the top of an artist page, on the app background."
    CoverShape.FILLED -> "The picture fills the top of an artist page edge to edge, with the name on it."
}

/**
 * Draws a 96 by 132 dp card that sketches the page layout for one shape, with the shape's label
 * below it. The whole column is the press target, so the label also responds to taps.
 */
@Composable
private fun Thumb(shape: CoverShape, selected: Boolean, onClick: () -> Unit) {
    val colors = DesktopTheme.colors
    Column(
        modifier = Modifier.onPress(onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The clip, background and border all use the same 12 dp corner radius, so the border
        // follows the clipped edge. Selection changes the border from 1 dp to 2 dp and switches it
        // to the accent color.
        Box(
            modifier = Modifier
                .width(96.dp)
                .height(132.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.canvas)
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) colors.accentSolid else colors.focused,
                    shape = RoundedCornerShape(12.dp),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The filled preview puts a full-width 62 dp art band at the top with the text
                // bars 8 dp under it. The squared preview instead centers a 52 dp art square after
                // a 10 dp gap, followed by a 6 dp gap before the bars.
                if (shape.isFilled) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(62.dp)
                            .background(artworkGradient),
                    )
                    Rows(modifier = Modifier.padding(top = 8.dp))
                } else {
                    Spacer(Modifier.height(10.dp))
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .size(52.dp)
                            .clip(RoundedCornerShape(7.dp))
                            .background(artworkGradient),
                    )
                    Spacer(Modifier.height(6.dp))
                    Rows(modifier = Modifier)
                }
            }
        }
        Text(
            text = shape.label,
            color = if (selected) colors.accentSolid else colors.textSecondary,
            style = AppTypography.body.copy(
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            ),
        )
    }
}

/**
 * Draws three placeholder text lines, each 4 dp tall and 5 dp apart, so the block is 3*4 + 2*5 =
 * 22 dp high, inset 14 dp on each side. The caller's modifier comes first in the chain, so extra
 * padding it adds sits outside the inset.
 */
@Composable
private fun Rows(modifier: Modifier) {
    val colors = DesktopTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        repeat(3) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(colors.textTertiary.copy(alpha = 0.55f)),
            )
        }
    }
}

/**
 * Shows the look picker, and for ARTWORK_COLOUR also an intensity slider with a reset link. The
 * look is not passed in directly; it is derived from shape and label. Intensity is expected in 0
 * to 1, matching the slider range, and every change goes out through onIntensityChanged.
 */
@Composable
fun ArtworkLookChooser(
    shape: CoverShape,
    label: String,
    intensity: Double,
    onLookSelected: (ArtworkLook) -> Unit,
    onIntensityChanged: (Double) -> Unit,
) {
    val colors = DesktopTheme.colors
    // Selection and the visibility of the intensity section both hinge on this derived value, so
    // one computed look drives every check below.
    val look = ArtworkLook.fromShape(shape, label)
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsSearchRow(
            screen = SettingsScreen.APPEARANCE,
            key = "Look & Feel",
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "Look & Feel",
                color = colors.textPrimary,
                style = AppTypography.title.copy(fontWeight = FontWeight.SemiBold),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (l in ArtworkLook.entries) {
                    LookThumb(look = l, selected = look == l, onClick = { onLookSelected(l) })
                }
            }
            Text(
                text = lookDescription(look),
                color = colors.textSecondary,
                style = AppTypography.body,
            )
        }
        // The intensity controls exist only for the color look; with CLASSIC the section is
        // removed entirely rather than disabled.
        if (look == ArtworkLook.ARTWORK_COLOUR) {
            SettingsSearchRow(screen = SettingsScreen.APPEARANCE, key = "Color intensity") {
                // A tolerance is used instead of equality because the value passes through Float;
                // for example, 0.5004 gives a difference of 0.0004, below 0.001, and counts as the
                // default.
                val isDefault = abs(intensity - 0.5) < 0.001
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "Color intensity",
                        color = colors.textPrimary,
                        style = AppTypography.title,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Contrast,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = colors.textSecondary,
                        )
                        // The slider works in Float, so the Double intensity is narrowed on the
                        // way in and widened again in the callback; the value is not clamped here
                        // beyond the slider's own 0 to 1 range.
                        Slider(
                            value = intensity.toFloat(),
                            onValueChange = { onIntensityChanged(it.toDouble()) },
                            modifier = Modifier
                                .weight(1f)
                                .semantics {
                                    contentDescription = "Color intensity"
                                    // Assistive tech hears a rounded percentage; for example,
                                    // 0.734 becomes 73.4, which rounds to "73 %".
                                    stateDescription = "${(intensity * 100).roundToInt()} %"
                                },
                            valueRange = 0f..1f,
                            colors = sliderColors(),
                        )
                        Icon(
                            imageVector = Icons.Filled.Circle,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = colors.accentSolid,
                        )
                    }
                    // At the default the link gets a bare Modifier with no press handler and dim
                    // tertiary color, so it is inert. Otherwise tapping it sends exactly 0.5,
                    // which satisfies the isDefault check on the next recomposition.
                    Text(
                        text = "Reset to default",
                        modifier = if (isDefault) {
                            Modifier
                        } else {
                            Modifier.onPress { onIntensityChanged(0.5) }
                        },
                        color = if (isDefault) colors.textTertiary else colors.resolvedAccentSolid,
                        style = AppTypography.body,
                    )
                }
            }
        }
    }
}

/**
 * Exhaustive when expression, so each ArtworkLook entry must have a description here or the file
 * will not compile.
 */
private fun lookDescription(look: ArtworkLook): String = when (look) {
    ArtworkLook.CLASSIC ->
        "Artist and album pages and Now Playing sit on the plain app background."
    ArtworkLook.ARTWORK_COLOUR ->
        "Artist and album pages and Now Playing take the blurred color of the cover."
}

/**
 * Matches Thumb's card size, border and label styling. The difference is the card background: a
 * dark gradient fading into the opaque canvas for the color look, or a flat canvas for CLASSIC.
 */
@Composable
private fun LookThumb(look: ArtworkLook, selected: Boolean, onClick: () -> Unit) {
    val colors = DesktopTheme.colors
    val brush: Brush = if (look == ArtworkLook.ARTWORK_COLOUR) {
        Brush.verticalGradient(
            listOf(
                Color(0xFF3A1D45),
                Color(0xFF5E2A4A),
                colors.canvasOpaque,
            ),
        )
    } else {
        SolidColor(colors.canvasOpaque)
    }
    Column(
        modifier = Modifier.onPress(onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .width(96.dp)
                .height(132.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(brush)
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) colors.accentSolid else colors.focused,
                    shape = RoundedCornerShape(12.dp),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Always uses the squared art layout, whatever the CoverShape, so the two look
            // previews differ only in their background.
            Column(modifier = Modifier.fillMaxSize()) {
                Spacer(Modifier.height(10.dp))
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(52.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .background(artworkGradient),
                )
                Spacer(Modifier.height(6.dp))
                Rows(modifier = Modifier)
            }
        }
        Text(
            text = look.label,
            color = if (selected) colors.accentSolid else colors.textSecondary,
            style = AppTypography.body.copy(
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            ),
        )
    }
}
