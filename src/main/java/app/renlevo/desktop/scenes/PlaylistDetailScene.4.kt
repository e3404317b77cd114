package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.QualityLabelFactory
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.SourceRules
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackRowAccessories
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.CreditLineLinks
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.clickWithKeys
import app.renlevo.desktop.consumePrimaryClicks
import app.renlevo.desktop.drawWithDefaultContent
import app.renlevo.desktop.localScreenState
import app.renlevo.desktop.localStringSet
import app.renlevo.desktop.localTagSet
import app.renlevo.desktop.onPress
import app.renlevo.desktop.songTitle
import app.renlevo.desktop.tapGestures

private val PanelWidth = 90.dp
private val ItemHeight = 40.dp

@Composable
private fun TrackRow(
    track: Track,
    isActive: Boolean,
    rating: Int,
    onClick: () -> Unit,
    onRemove: (() -> Unit)?,
    isUnavailable: Boolean = false,
    onRowClick: () -> Unit = {},
    onSelect: ((SelectionMode) -> Unit)? = null,
    coverArt: @Composable (String?, Modifier) -> Unit,
    modifier: Modifier = Modifier,
    extraModifier: Modifier? = null,
    onArtistClick: ((String) -> Unit)? = null,
    showRating: Boolean = false,
    onFavorite: (() -> Unit)? = null,
    isDownloaded: Boolean = false,
    onDownload: (() -> Unit)? = null,
    trackNumber: Int = 0,
) {
    val colors = DesktopThemeColors.current
    // Chooses between the track-number column and the cover-art layout below.
    val musicOnly = SourceRules.isPlaylistOnly(localIsAds.current, SourceRules.SourceKind.PLAYLIST)
    val interactionSource = remember { MutableInteractionSource() }
    val hoverState = interactionSource.collectIsHoveredAsState()
    val hovered by hoverState
    val isSelected = localStringSet.current.contains(track.id)
    // A row that is selected or reported playable by the screen state is
    // disabled: its click actions are skipped and it is drawn dimmed.
    val playable = localScreenState.current?.isPlayable(track.id) ?: false
    // Only the onClick action is gated by this flag; single taps, selection and remove presses
    // still run.
    val disabled = isSelected || playable
    // With a selection handler the row uses key-aware clicks; otherwise
    // single and double taps are handled separately.
    val rowGesture = if (onSelect != null) {
        Modifier.clickWithKeys(onSelect) { runUnless(disabled, onClick) }
    } else {
        // A single tap always calls onRowClick; only the double-tap action is gated by the
        // disabled flag.
        Modifier.tapGestures(
            onSingleTap = onRowClick,
            onDoubleTap = { runUnlessFlagged(disabled, onClick) },
        )
    }
    // Order matters here: clip comes before background so the fill is rounded, and padding comes
    // after the gesture so the padded area is still clickable.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .then(
                    if (playable) Modifier.consumePrimaryClicks()
                    else Modifier,
                )
                .alpha(when {
                    // Playable is checked first, so a row that is both playable and selected is
                    // drawn at 0.45, not 0.4.
                    playable -> 0.45f
                    isSelected -> 0.4f
                    else -> 1f
                })
                .clip(RoundedCornerShape(AppShapes.cornerRadius()))
                .background(
                    when {
                        // Hover and unavailability take precedence over the active tint; only an
                        // active row that is neither gets the 10% accent background.
                        hovered || isUnavailable -> colors.focused
                        isActive ->
                            colors.accentSolid.copy(alpha = 0.1f)
                        else -> Color.Transparent
                    },
                )
                .hoverable(interactionSource = interactionSource)
                .then(rowGesture)
                .padding(horizontal = Dimens.rowPadding(), vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.rowPadding()),
    ) {
        // Remove button, shown only when a remove action is given.
        if (onRemove != null) {
            Box(
                modifier =
                    Modifier
                        .size(24.dp)
                        .onPress(onRemove),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.RemoveCircle,
                    contentDescription = "Remove from playlist",
                    modifier = Modifier.size(18.dp),
                    tint = colors.destructive,
                )
            }
        }
        // Track number column: play icon on hover, equalizer when active,
        // otherwise the track number.
        if (musicOnly) {
            Box(
                modifier =
                    Modifier
                        .size(40.dp)
                        .testTag("track-number-column"),
                contentAlignment = Alignment.Center,
            ) {
                // The hover play icon replaces the equalizer, even on the active row.
                if (hovered) {
                    Icon(
                        imageVector = Icons.Filled.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = colors.accentSolid,
                    )
                } else if (isActive) {
                    NowPlayingEqualizer(localIsPlaying.current)
                } else {
                    // Monospace keeps each digit the same width, so numbers line up across rows;
                    // with the default trackNumber this shows 0.
                    Text(
                        text = trackNumber.toString(),
                        style =
                            AppTypography.bodyStyle()
                                .copy(fontFamily = FontFamily.Monospace),
                        color = colors.textTertiary,
                        maxLines = 1,
                    )
                }
            }
        } else {
            Box(
                modifier = Modifier.width(22.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The equalizer is hidden while hovered, because the play overlay on the cover art
                // takes over.
                if (isActive && !hovered) NowPlayingEqualizer(localIsPlaying.current)
            }
            Box(
                modifier = Modifier.size(ItemHeight).drawWithDefaultContent()
                    .clip(RoundedCornerShape(AppShapes.cornerRadius()))
                    .background(colors.elevated),
                contentAlignment = Alignment.Center,
            ) {
                // The cover art id may be null; handling it is left to the coverArt slot.
                coverArt(track.coverArtId, Modifier.fillMaxSize())
                if (hovered) {
                    // Drawn after the art so the 55% black layer and play icon sit on top of it.
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.PlayArrow, null, Modifier.size(14.dp), tint = Color.White)
                    }
                }
            }
        }
        // Track info: title and credit line.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            // The same color is passed to songTitle and to Text so both use the accent on the
            // active row.
            val titleColor =
                if (isActive) colors.resolvedAccentSolid else colors.textPrimary
            val titleStyle = AppTypography.titleStyle()
            Text(
                text = songTitle(track.title, titleColor, titleStyle.fontSize),
                style = titleStyle,
                color = titleColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // Credit line with clickable artist links
            val artistToDisplay = track.creditLine
            // An empty credit line renders nothing, so the title stands alone in the column.
            if (artistToDisplay.isNotEmpty()) {
                CreditLineLinks(
                    line = artistToDisplay,
                    style = AppTypography.bodyStyle(),
                    color = colors.textSecondary,
                    onArtistClick = onArtistClick,
                )
            }
        }

        val isPinned = localTagSet.current.contains(track.id)
        // Slots are reserved from handlers and flags, not from hover state. The rating shows only
        // when above 0, the badge only when a quality label exists, and download when the track is
        // pinned, downloaded or has a download handler.
        val accessories = TrackRowAccessories(
            favorite = onFavorite != null,
            rating = rating > 0,
            badge = if (QualityLabelFactory.qualityFor(track, LocalQualityBadgeEnabled.current) != null) TrackRowAccessories.BadgeStyle.FULL else TrackRowAccessories.BadgeStyle.NONE,
            download = isPinned || isDownloaded || onDownload != null,
        )
        TrackRowAccessoryCluster(accessories = accessories, horizontalPadding = Dimens.rowPadding(), spacing = Dimens.rowPadding()) {
            TrackRowContent(rating, extraModifier, onFavorite, accessories, musicOnly, track, colors, hoverState, showRating, isPinned, isDownloaded, onDownload)
        }
    }
}
