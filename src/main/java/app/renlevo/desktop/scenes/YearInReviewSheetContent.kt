/*
 * Renders the year-in-review recap as a sized sheet: a header with title, slide counter and Done
 * button, a middle area that picks one of five slides from the current index, and a footer with
 * previous and next chevrons and an optional Share button. The caller owns all state. Here
 * slideIndex changes only through the chevrons, pathState is only read, and the Done and Share
 * presses are passed on to the caller's callbacks. The sheet's size comes from the enclosing
 * BoxWithConstraintsScope, so the caller must compose this inside a BoxWithConstraints.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.onPress
import java.nio.file.Path

/**
 * Total number of slides. It sets the counter's denominator and the upper bound for the next
 * chevron. The when below has one branch per slide, so changing this means adding or removing a
 * branch there.
 */
private const val SLIDE_COUNT = 5
// The recap sheet's preferred and least sizes, and its margin to the window's edges.
private val ReviewSheetWidth = 720.dp
private val ReviewSheetMinWidth = 480.dp
private val ReviewSheetHeight = 860.dp
private val ReviewSheetMinHeight = 560.dp
/**
 * Applied on both sides, so 48dp in total is taken off the window's width and height before the
 * preferred size is capped.
 */
private val LargePadding = 24.dp

@Composable
internal fun SheetContent(
    colors: DesktopColors,
    onSlideCounterPress: () -> Unit,
    slideIndex: MutableState<Int>,
    summary: YearInReviewSummary,
    renderText: (@Composable (String, Modifier) -> Unit)?,
    onPathSelected: ((Path) -> Unit)?,
    pathState: MutableState<Path?>,
    scope: BoxWithConstraintsScope,
) {
    // Caps the preferred width at the window width less both margins, then raises it to the least
    // width, itself capped at the window width. The floor is applied last, so it wins over the
    // margin. With maxWidth 600dp, 552dp stays above 480dp and is used. With 400dp, 352dp is
    // raised to min(480, 400) = 400dp, so the sheet fills the window edge to edge.
    val width = ReviewSheetWidth
        .coerceAtMost((scope.maxWidth - LargePadding * 2).coerceAtLeast(0.dp))
        .coerceAtLeast(ReviewSheetMinWidth.coerceAtMost(scope.maxWidth))
    // Height follows the same rule. With maxHeight 700dp the result is 652dp; with 500dp it is
    // 500dp.
    val height = ReviewSheetHeight
        .coerceAtMost((scope.maxHeight - LargePadding * 2).coerceAtLeast(0.dp))
        .coerceAtLeast(ReviewSheetMinHeight.coerceAtMost(scope.maxHeight))
    Column(
        modifier = Modifier
            .size(width, height)
            .clip(RoundedCornerShape(AppShapes.xl))
            .background(colors.chrome),
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.contentPadding, vertical = Dimens.itemSpacing),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
        ) {
            Text(
                text = "Year in Review",
                color = colors.textPrimary,
                style = AppTypography.label,
            )
            Box(modifier = Modifier.weight(1f))
            // The index is zero-based, so index 4 displays as 5 / 5.
            Text(
                text = "${slideIndex.index + 1} / $SLIDE_COUNT",
                color = colors.textTertiary,
                style = AppTypography.caption,
            )
            // The Done button only forwards the press to onSlideCounterPress and does not change
            // slideIndex here.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.buttonRadius))
                    .background(colors.focused)
                    .onPress(onSlideCounterPress)
                    .padding(
                        horizontal = Dimens.contentPadding,
                        vertical = 8.dp,
                    ),
            ) {
                Text(
                    text = "Done",
                    color = colors.textPrimary,
                    style = AppTypography.label,
                )
            }
        }

        Hairline()

        // Slide content
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(Dimens.contentPadding),
            contentAlignment = Alignment.Center,
        ) {
            // Indices 0 to 3 map to fixed slides. The else branch catches 4 and any out-of-range
            // value, so an index past the end still shows the closing slide rather than an empty
            // area.
            when (slideIndex.index) {
                0 -> CoverSlide(summary.year)
                1 -> TopArtistSlide(summary, renderText)
                2 -> TopTrackSlide(summary, renderText)
                3 -> TotalsSlide(summary)
                else -> ClosingSlide()
            }
        }

        Hairline()

        // Footer nav
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = Dimens.contentPadding,
                    vertical = Dimens.itemSpacing,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.tightSpacing),
        ) {
            // The enabled flags are false at index 0 and at SLIDE_COUNT - 1 respectively, which
            // bounds the chevrons to the five slides.
            ChevronButton(
                icon = Icons.Filled.ChevronLeft,
                contentDescription = "Previous slide",
                enabled = slideIndex.index > 0,
                onClick = { slideIndex.moveUp() },
            )
            ChevronButton(
                icon = Icons.Filled.ChevronRight,
                contentDescription = "Next slide",
                enabled = slideIndex.index < SLIDE_COUNT - 1,
                onClick = { slideIndex.moveDown() },
            )
            Box(modifier = Modifier.weight(1f))
            // The Share button exists only when the caller supplies onPathSelected. With null, the
            // footer holds just the chevrons.
            if (onPathSelected != null) {
                // Read once into a local, so the same value is both checked for null and captured
                // by the press lambda.
                val path = pathState.path
                // Dimmed and not clickable until a path is available
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.buttonRadius))
                        .background(if (path != null) colors.accentSolid else colors.accentSolid.copy(alpha = 0.35f))
                        .then(
                            if (path != null) {
                                Modifier.onPress { open(onPathSelected, path) }
                            } else {
                                Modifier
                            },
                        )
                        .padding(horizontal = Dimens.contentPadding, vertical = 8.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // No content description, since the adjacent Share text labels the button.
                        // Icon and text are tinted black against the accent background.
                        Icon(
                            imageVector = Icons.Filled.IosShare,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color.Black,
                        )
                        Text(
                            text = "Share",
                            color = Color.Black,
                            style = AppTypography.label,
                        )
                    }
                }
            }
        }
    }
}
