package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.NullOrEmptyChecker
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.player.DesktopPlaybackState

object CoverImageLoader {
    private val BarHeight = Dimens.NowPlayingBarHeight

    // Radio section of the now-playing bar: the mini artwork, the optional song cover
    // and the track and station text.
    @Composable
    internal fun renderRadioMiddle(
        playback: DesktopPlaybackState,
        artworkUrl: String?,
        onOpenMini: () -> Unit,
        modifier: Modifier = Modifier,
    ) {
        val colors = DesktopThemeColors.colors
        // radio may be null; every read below uses safe calls, so the bar still renders, passing
        // nulls to the artwork and text helpers.
        val radio = playback.radio
        Row(
            modifier = modifier.height(barBandHeight()),
            horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // TopStart stacks the 40 dp song cover over the top-left corner of the mini artwork,
            // since later Box children draw on top.
            Box(contentAlignment = Alignment.TopStart) {
                // An explicit artwork URL wins over the station's own image.
                val mainArtwork = artworkUrl ?: radio?.artworkUrl
                // enabled is false whenever the station cover art id is null or empty, even if
                // artwork is still shown from the URL.
                MiniArtwork(
                    artwork = mainArtwork,
                    onClick = onOpenMini,
                    icon = Icons.Filled.Radio,
                    contentDescription = "Open Mini Player",
                    background = Color.White,
                    tint = colors.accentSolid,
                    enabled = !NullOrEmptyChecker.isNullOrEmpty(radio?.stationCoverArtId),
                )
                // The song cover appears only when the radio reports a song artwork URL; otherwise
                // only the station artwork shows.
                radio?.trackArtworkUrl?.let { songArt ->
                    RadioSongCover(
                        artworkUrl = songArt,
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(AppShapes.smallCorner)),
                    )
                }
            }
            // weight(1f) gives the text all width left after the artwork, so long titles cut off
            // with an ellipsis on one line instead of widening the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = NowPlayingText.titleOf(radio?.nowPlayingTrack),
                    style = AppTypography.titleStyle,
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = NowPlayingText.subtitleOf(radio?.nowPlayingArtist, radio?.stationName),
                    style = AppTypography.subtitleStyle,
                    color = colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
