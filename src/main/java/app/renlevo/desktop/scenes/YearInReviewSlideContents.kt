/*
 * Composables that fill individual year-in-review slides from a YearInReviewSummary, or from just
 * the year for the cover. The cover and totals slides each build a full-size, horizontally centred
 * Column and use equal weighted spacers to centre their main content vertically. The top-artist
 * and top-track slides pass summary fields, a label and a hint for the empty case to
 * HighlightSlide. None of the functions keeps state; everything comes in through parameters.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens

@Composable
internal fun CoverSlideContent(year: Int) {
    Column(
        Modifier.fillMaxSize() ,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the one below have equal weight, so they split the spare height and
        // centre the three title lines, leaving the footer at the bottom.
        Spacer(Modifier.weight(1f))
        Text(
            "Your",
            style = TextStyles.headline() ,
            color = Color.White.copy(alpha = 0.85f),
        )
        OneLineShrinkingText(
                    year.toString(),
                    TextStyles.display() ,
                    color = Color.White,
                )
        Text(
            "in Music",
            style = TextStyles.headline() ,
            color = Color.White.copy(alpha = 0.85f),
        )
        Spacer(Modifier.weight(1f))
        val footerColor = Color.White.copy(alpha = 0.6f)
        Text("RenleVo", style = TextStyles.footer() , color = footerColor, modifier = Modifier.padding(bottom = Dimens.Spacing.medium()))
    }
}

@Composable
internal fun TopArtistSlideContent(summary: YearInReviewSummary) {
    // The artist slide has no second line, so the subtitle is always null.
    HighlightSlide("TOP ARTIST", summary.topArtistName, subtitle = null, plays = summary.topArtistPlayCount, emptyHint = "Listen more to see your top artist next year.")
}

@Composable
internal fun TopTrackSlideContent(summary: YearInReviewSummary) {
    HighlightSlide(
        label = "TOP TRACK",
        title = summary.topTrackTitle,
        subtitle = summary.topTrackArtist?.takeIf { it.isNotBlank() },
        plays = summary.topTrackPlayCount,
        emptyHint = "No top track to show yet.",
    )
}

@Composable
internal fun TotalsSlideContent(summary: YearInReviewSummary) {
    Column(
        Modifier.fillMaxSize() ,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("BY THE NUMBERS", color = Color.White.copy(alpha = 0.7f) , style = TextStyles.eyebrow() )
        // Together with the last spacer, this centres the stat blocks between the eyebrow and the
        // bottom edge.
        Spacer(Modifier.weight(1f))
        StatBlock((summary.totalListeningMinutes / 60).toString(), "hours of music")
        StatBlock(summary.totalUniqueTracks.toString(), "unique tracks")
        // The artist count is hidden when it is zero, while the track count shows even at zero.
        if (summary.totalUniqueArtists > 0) StatBlock(summary.totalUniqueArtists.toString(), "unique artists")
        if (summary.fromServer) {
            Text(
                "From your server's own history, every device counted",
                color = Color.White.copy(alpha = 0.7f),
                style = AppTypography.Typography.caption(),
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.weight(1f))
    }
}
