/*
 * Draws the radio part of the now-playing bar and the parts of a playback scrubber: a round
 * hover-highlighted icon button, the track with its elapsed fill and thumb, and a floating time
 * label. One MutableState<Float?> drives the hover label. trackPointerX writes the latest pointer
 * x into it in local pixels, and clearPointerX writes null. ScrubberTrack reads it during
 * composition, so every write recomposes the track. The label shows only when the state holds a
 * value, the caller asks for it and the duration is positive.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.NullOrEmptyChecker
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress
import app.renlevo.desktop.player.DesktopPlaybackState
import app.renlevo.desktop.system.DesktopTextScaleReset
import kotlin.math.roundToLong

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
        // radio may be null, and every use below goes through ?. so the row still composes; in
        // that case the artwork and the texts get null inputs and no song cover is drawn.
        val radio = playback.radio
        Row(
            modifier = modifier.height(barBandHeight()),
            horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Box draws later children on top, so with TopStart the song cover lands over the
            // top-left corner of the station artwork.
            Box(contentAlignment = Alignment.TopStart) {
                // An explicit artwork URL wins over the station's own image.
                val mainArtwork = artworkUrl ?: radio?.artworkUrl
                // A press runs onOpenMini. Whether the artwork is enabled depends on the station
                // cover art id, checked by NullOrEmptyChecker, not on which artwork URL is shown.
                MiniArtwork(
                    artwork = mainArtwork,
                    onClick = onOpenMini,
                    icon = Icons.Filled.Radio,
                    contentDescription = "Open Mini Player",
                    background = Color.White,
                    tint = colors.accentSolid,
                    enabled = !NullOrEmptyChecker.isNullOrEmpty(radio?.stationCoverArtId),
                )
                // The song cover is composed only when the station reports a track artwork URL.
                radio?.trackArtworkUrl?.let { songArt ->
                    RadioSongCover(
                        artworkUrl = songArt,
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(AppShapes.smallCorner)),
                    )
                }
            }
            // weight(1f) gives the text column the width the artwork leaves, so long titles end in
            // an ellipsis instead of widening the row.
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

    // From CoverImageLoader.14: the playback bar's pill icon, the scrubber track and its time label, and helpers
    // for pointer and state.

    private fun isHovered(state: State<Boolean>): Boolean = state.value

    private val ArtworkPadding = 12.dp
    private val TextColorValue = 16.sp

    /** Vertical offset of the hover time label. */
    private val DividerThickness = 1.dp

    /** Half the thumb's size; the thumb is centred on the end of the fill. */
    private val barHeight =
        20.dp

    /** How far the hover time label starts left of the pointer, and its inset from the bar's ends. */
    private val SeekBarOffset = 16.dp

    /** Round button holding the icon, highlighted while hovered. */
    @Composable
    private fun PillIconContent(
        icon: ImageVector,
        description: String,
        colors: DesktopColors,
        onActivate: () -> Unit,
        interactionSource: MutableInteractionSource,
        hovered: State<Boolean>,
        iconSize: Dp,
        tint: Color,
    ) {
        // Reading the State during composition subscribes this button to it, so a change of
        // hovered redraws the background.
        val backgroundColor = if (isHovered(hovered)) colors.focused else Color.Transparent
        // Order matters: size, then clip, then background makes the highlight a 24dp circle.
        // hoverable reports enter and exit to interactionSource, but the highlight follows
        // hovered. The two agree only when the caller derives hovered from that same source.
        val modifier = Modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(backgroundColor)
            .hoverable(interactionSource = interactionSource)
            .onPress(onClick = onActivate)
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                description,
                modifier = Modifier.size(iconSize),
                tint = tint,
            )
        }
    }

    /**
     * Marks the node as a button with the given description for accessibility services; as a
     * receiver extension it runs inside a semantics block.
     */
    private fun SemanticsPropertyReceiver.buttonSemantics(description: String) {
        contentDescription = description
        role = Role.Button
    }

    private inline fun readFloat(state: MutableState<Float>): Float = state.value

    private inline fun setFloat(state: MutableState<Float>, value: Float) {
        state.value = value
    }

    private inline fun readNullableFloat(state: MutableState<Float?>): Float? = state.value

    private inline fun setNullableFloat(state: MutableState<Float?>, value: Float?) {
        state.value = value
    }

    /** Stores the local x of the latest pointer change, or null when there is none. */
    private fun AwaitPointerEventScope.trackPointerX(
        labelX: MutableState<Float?>,
        event: PointerEvent,
    ) {
        // position is in pixels, relative to the element that receives the event. An event with no
        // changes stores null, which hides the label exactly as clearPointerX does.
        setNullableFloat(labelX, event.changes.lastOrNull()?.position?.x)
    }

    private fun AwaitPointerEventScope.clearPointerX(
        labelX: MutableState<Float?>,
        event: PointerEvent,
    ) {
        // Writing null hides the label the next time ScrubberTrack composes; the event itself is
        // not read.
        setNullableFloat(labelX, null)
    }

    /**
     * Floating label with the time at the hovered position. It starts [SeekBarOffset]
     * left of the pointer and is clamped so it stays inside the bar's width.
     */
    @Composable
    private fun BoxWithConstraintsScope.ScrubberLabel(
        ratio: Float,
        durationMs: Long,
        pointerX: Dp,
    ) {
        // The hovered time is ratio times the duration, rounded to whole milliseconds. For
        // example, 0.25 of 200000 ms gives 50000 ms, which DisplayFormatter turns into text.
        val label = DisplayFormatter.formatMillis((ratio * durationMs).roundToLong())
        val typography = AppTypography.labelSmall()
        val labelStyle = typography.copy(
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
        val barWidth = maxWidth
        // The label's left edge is held between 0 and the width minus twice SeekBarOffset. On a
        // 300dp bar, a pointer at 10dp gives -6dp, which is raised to 0. A pointer at 300dp gives
        // 284dp, which is lowered to 268dp. A bar 32dp wide or less leaves no room, so the label
        // is pinned at 0.
        val centeredX = pointerX - SeekBarOffset
        val maxX = barWidth - SeekBarOffset * 2
        val clampedX =
            (if (maxX > 0.dp) centeredX.coerceIn(0.dp, maxX) else 0.dp)
        // The offset comes before clip, background and padding, so the dark pill moves as a whole
        // and the padding sits inside it around the text.
        Text(
            text = label,
            modifier = Modifier
                .offset(x = clampedX, y = DividerThickness)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.85f))
                .padding(horizontal = 6.dp, vertical = 3.dp),
            color = Color.White,
            maxLines = 1,
            style = labelStyle,
        )
    }

    /** Track, elapsed fill and thumb; while hovered, also the time label at the pointer. */
    @Composable
    private fun BoxWithConstraintsScope.ScrubberTrack(
        progress: Float,
        durationMs: Long,
        showRemainingTime: Boolean,
        labelX: MutableState<Float?>,
        density: Density,
        colors: DesktopColors,
    ) {
        // Three layers are drawn in order: the full track, the elapsed fill over it, and the thumb
        // on top.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .clip(CircleShape)
                .background(colors.focused)
        )
        Box(
            modifier = Modifier
                .fillMaxWidth(progress)
                .height(5.dp)
                .clip(CircleShape)
                .background(colors.accentSolid)
        )
        // On a 200dp bar at progress 0.5, the 40dp thumb starts at 80dp and spans 80 to 120dp, so
        // its centre sits on the fill's end at 100dp. Near the start the offset goes negative and
        // is raised to 0, so at progress 0 the thumb's centre sits 20dp in from the edge.
        Box(
            modifier = Modifier
                .offset(
                    x = (maxWidth * progress - barHeight).coerceAtLeast(0.dp),
                )
                .size(barHeight * 2)
                .clip(CircleShape)
                .background(colors.textPrimary)
        )
        // The label needs a known duration to turn the pointer position into a time.
        if (showRemainingTime && durationMs > 0) {
            val pointerX = readNullableFloat(labelX)
            if (pointerX != null) {
                // Both values are in pixels: the pointer x is local pixels and
                // constraints.maxWidth is whole pixels, so the ratio needs no density conversion.
                // Only the label's offset needs Dp.
                val ratio = DisplayFormatter.ratioOf(pointerX, constraints.maxWidth)
                val pointerXDp = with(density) { pointerX.toDp() }
                DesktopTextScaleReset {
                    ScrubberLabel(ratio = ratio, durationMs = durationMs, pointerX = pointerXDp)
                }
            }
        }
    }

}
