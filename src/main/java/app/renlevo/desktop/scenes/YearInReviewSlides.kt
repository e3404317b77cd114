/*
 * Builds the year-in-review slides. The cover, top-artist and top-track slides each build a
 * gradient from theme colors and pass it to SlideCard, along with the matching content composable
 * as the card body. The artist and track slides also pass a cover art id from the summary and the
 * optional coverArt renderer. HighlightSlide is a standalone column that centers either a title
 * block or an empty-state message below a label.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import app.renlevo.desktop.DesktopTheme
import app.renlevo.desktop.Dimens

@Composable
internal fun CoverSlide(year: Int) {
    val colors = DesktopTheme.colors
    // The cover slide passes only a gradient, from the accent color to black, and no cover art id
    // or renderer.
    SlideCard(
        brush = Brush.verticalGradient(listOf(colors.accentStart, Color.Black)),
    ) {
        CoverSlideContent(year)
    }
}

@Composable
internal fun TopArtistSlide(
    summary: YearInReviewSummary,
    coverArt: (@Composable (String, Modifier) -> Unit)?,
) {
    val colors = DesktopTheme.colors
    // These arguments are positional, so they must stay in the order of SlideCard's parameters:
    // brush, cover art id, then renderer.
    SlideCard(
        Brush.linearGradient(listOf(colors.gradientStart, colors.gradientEnd)),
        summary.topArtistCoverArtId,
        coverArt,
    ) {
        TopArtistSlideContent(summary)
    }
}

@Composable
internal fun TopTrackSlide(
    summary: YearInReviewSummary,
    coverArt: (@Composable (String, Modifier) -> Unit)?,
) {
    val colors = DesktopTheme.colors
    // This gradient begins at gradientEnd, the color the artist slide's gradient ends on, and
    // fades to black at 85% alpha.
    SlideCard(
        Brush.linearGradient(listOf(colors.gradientEnd, Color.Black.copy(alpha = 0.85f))),
        summary.topTrackCoverArtId,
        coverArt,
    ) {
        TopTrackSlideContent(summary)
    }
}

// Shows the title with optional subtitle and play count; falls back to
// "No data yet" plus the hint text when there is no title.
@Composable
internal fun HighlightSlide(
    label: String,
    title: String?,
    subtitle: String?,
    plays: Int?,
    emptyHint: String,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            label,
            color = Color.White.copy(alpha = 0.7f),
            style = TextStyles.label,
        )
        // This spacer and the one at the bottom have equal weight and split the leftover height
        // evenly, which keeps the middle block vertically centered.
        Spacer(Modifier.weight(1f))
        // Only title picks the branch, so a subtitle or play count passed with a null title is
        // never shown.
        if (title != null) {
            Text(
                title,
                color = Color.White,
                textAlign = TextAlign.Center,
                maxLines = 3,
                style = TextStyles.headline,
            )
            subtitle?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = Dimens.Spacing.small),
                    color = Color.White.copy(alpha = 0.85f),
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    style = TextStyles.body,
                )
            }
            // Only null hides the count; zero still renders as "0 plays".
            plays?.let {
                Text(
                    "$it plays",
                    modifier = Modifier.padding(top = Dimens.Spacing.medium),
                    color = Color.White.copy(alpha = 0.8f),
                    style = TextStyles.body,
                )
            }
        } else {
            Text(
                "No data yet",
                color = Color.White.copy(alpha = 0.7f),
                style = TextStyles.title,
            )
            Text(
                emptyHint,
                modifier = Modifier.padding(top = Dimens.Spacing.medium),
                color = Color.White.copy(alpha = 0.55f),
                textAlign = TextAlign.Center,
                style = TextStyles.caption,
            )
        }
        Spacer(Modifier.weight(1f))
    }
}
