/*
 * Builds the desktop now-playing bar and the controls it is made of. NowPlayingBar measures its
 * own width with onSizeChanged, and that width chooses the layout on the next composition. When
 * playback.isCompact(), it shows a radio layout: play/pause, stop, expand, the station middle, a
 * LIVE pill, volume, cast and a menu. Otherwise it shows the transport, the centre section and a
 * trailing cluster of icons. Smaller pieces such as the volume popover, pill icons, the progress
 * line, the quality chip menus, the sleep timer badge and the seek bar are shared. Open and closed
 * flags live in MutableState values passed down and written through small helper functions.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.PlayerControls
import app.renlevo.android.model.TimeDisplayMode
import app.renlevo.android.model.connect.WidgetLayout
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Radius
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.SidePanel
import app.renlevo.desktop.StreamInfo
import app.renlevo.desktop.cast.CastDevices
import app.renlevo.desktop.player.DesktopPlaybackState
import kotlin.collections.toSet
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material3.Icon
import app.renlevo.desktop.onPress
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.getIsCompactLocal
import kotlin.ranges.coerceIn
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import app.renlevo.android.model.BadgeStyle
import app.renlevo.desktop.DesktopColors
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.Dimens
import app.renlevo.android.model.QualityLabels
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Replay10
import app.renlevo.android.model.RepeatMode
import app.renlevo.android.model.SeekInterval
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.android.model.Track
import app.renlevo.desktop.songTitle

/**
 * Used below as a width threshold: at 700dp or wider the bar hands its secondary controls to the
 * centre section.
 */
private val BarHorizontalPadding = 700.dp
/**
 * Below this width, and above 0, the trailing cluster is left out. Between 690dp and 700dp neither
 * width rule applies.
 */
private val BarCenteredMaxWidth = 690.dp
private val PlayerProgressSpace = 20.dp
private val AlbumCoverBoxSize = 64.dp
private val SkipClickableSize = 46.dp
private val PlayPauseClickableSize = 50.0.dp
private val PlayPauseIconSize = 15.dp
private val ToggleListIconSize = 22.dp
private val PlayerTextGap = 14.dp
private val PrimaryFontSize = 16.sp
private val PlayerTitleFontSize = 14.sp
private val TruncatedTextShadowOffset = (-22).dp
private val PlayerBarShadowHeight = 20.dp
private val PlayerBarInset = 5.5.dp
private val SliderWidth = 100.dp
private val SmallIconSize = 18.dp
private val VolumeSliderWidth = 120.dp

/**
 * Renders nothing unless there is a playable item. Most callbacks are nullable, and a null
 * callback leaves its control out rather than showing a dead button. Several open actions fall
 * back to onOpenNowPlaying.
 */
@Composable
fun NowPlayingBar(
    playback: DesktopPlaybackState,
    title: String?,
    progress: Float,
    onPrevious: () -> Unit,
    onToggle: () -> Unit,
    onNext: () -> Unit,
    onSeek: (Float) -> Unit,
    onShuffle: () -> Unit,
    onRepeat: () -> Unit,
    onVolumeChange: (Float) -> Unit,
    onExpand: () -> Unit,
    onOpenNowPlaying: () -> Unit = {},
    onOpenMiniPlayer: (() -> Unit)? = null,
    artworkUrl: String? = null,
    animateArtworkOnSwipe: Boolean = true,
    animateArtworkOnChange: Boolean = true,
    onTrackClick: (() -> Unit)? = null,
    favorite: Boolean = false,
    onFavorite: (() -> Unit)? = null,
    statusText: String? = null,
    visibleControls: Set<PlayerControls.PlaybackControl> = PlayerControls.getPlaybackControls().toSet(),
    skipSeconds: Int = 15,
    onSkipSecondsChange: ((Int) -> Unit)? = null,
    subtitle: String? = null,
    isBuffering: Boolean = false,
    showTime: Boolean = true,
    timeDisplay: TimeDisplayMode = TimeDisplayMode.REMAINING,
    onTimeDisplayToggle: (() -> Unit)? = null,
    streamInfo: StreamInfo? = null,
    showStreamInfo: Boolean = true,
    timerActive: Boolean = false,
    timerEndsAt: Long? = null,
    timerEndOfTrack: Boolean = false,
    onTimerClick: (() -> Unit)? = null,
    sidePanel: SidePanel = SidePanel.NONE,
    castDevice: String? = null,
    castStatus: String? = null,
    onCastClick: (() -> Unit)? = null,
    onLyricsClick: (() -> Unit)? = null,
    onUpNextClick: (() -> Unit)? = null,
    secondaryActive: Boolean = false,
    onSecondaryClick: (() -> Unit)? = null,
    selectedIndex: Int = 0,
    onSelectedIndexChange: ((Int) -> Unit)? = null,
    secondaryEnabled: Boolean = true,
    menuActions: (() -> List<BarAction>)? = null,
    onMoreClick: (() -> Unit)? = null,
    onOpenLink: ((String) -> Unit)? = null,
    onOpenArtist: (() -> Unit)? = null,
    onOpenAlbum: (() -> Unit)? = null,
    onStop: (() -> Unit)? = null,
    onArtistClick: ((artistId: String) -> Unit)? = null,
    waveform: List<Float>? = null,
    badgeStateHolder: BadgeStateHolder? = null,
    listenerStats: app.renlevo.desktop.ListenerStats? = null,
    autoMixEnabled: Boolean = false,
    onToggleAutoMix: (() -> Unit)? = null,
    autoMixSource: String? = null,
    rating: Int = 0,
    onRate: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // barWidth starts at 0dp, so the first composition is neither stacked nor collapsed.
    // onSizeChanged then stores the real width and triggers a recomposition with the chosen
    // layout.
    var barWidth by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current
    // For example, at 800dp collapse is true and stacked is false, at 650dp stacked is true and
    // collapse is false, and at 695dp both are false.
    val collapse = barWidth >= BarHorizontalPadding
    val stacked = barWidth > 0.dp && barWidth < BarCenteredMaxWidth
    // The remember calls come before this return, so they run on every composition whether or not
    // an item is playable.
    if (!playback.hasPlayableItem) return

    val shape: Shape = RoundedCornerShape(Radius.large)
    // onSizeChanged comes before the outer padding, so barWidth is the full width including the
    // Spacing.large margins. Shadow, clip, background and border follow that padding, so they
    // outline the inset card, and the last padding insets the content inside the border.
    Box(
        modifier = modifier
            .fillMaxWidth()
            // Tracks the bar width, which decides the layout below.
            .onSizeChanged { barWidth = with(density) { it.width.toDp() } }
            .padding(horizontal = Spacing.large)
            .padding(bottom = Spacing.medium)
            .shadow(16.dp, shape)
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.border, shape)
            .padding(horizontal = Spacing.medium, vertical = 8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Compact branch: a station or stream gets play/pause and stop instead of the full
            // transport.
            if (playback.isCompact()) {
                // A station or live stream pauses and plays from here, as Ctrl+P and MPRIS do, and stops.
                ControlsPanel(enabled = true) {
                    TransportPlayPauseButton(colors, onToggle, playback)
                    onStop?.let { RadioStopButton(it) }
                }
                ExpandButton(onExpand)
                BarDivider()
                // The radio middle: the station's artwork (a press opens the mini-player), the song's cover,
                // the song the station plays and its artist · the station.
                CoverImageLoader.renderRadioMiddle(playback, null, onOpenMiniPlayer ?: onTrackClick ?: onOpenNowPlaying, Modifier.weight(1f))
                LivePill()
                BarDivider()
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (playback.canSetVolume) {
                        VolumeControl(progress, onVolumeChange)
                    }
                    // The cast pill appears only with a handler. The icon shows connected when
                    // castDevice is set, and the tint is accented when either a device or a status
                    // is known.
                    onCastClick?.let { onClick ->
                        val icon = if (castDevice != null) CastConnectedIcon else CastIcon
                        // The label is the device's display name, or a prompt when no device is
                        // connected.
                        val label = castDevice?.let { CastDevices.displayName(it) } ?: "Play on a speaker or TV"
                        val tint = if (castDevice == null && castStatus == null) colors.iconTint else colors.accent
                        PillIcon(icon, label, tint, { onClick() })
                    }
                    TrailingMenu()
                }
            } else {
                ControlsPanel(enabled = true) {
                    // The skip handler given to Transport turns seconds into a fraction of the
                    // duration, clamped to 0..1. At position 60000 ms with a 15 s skip and a
                    // 200000 ms duration, it seeks to 0.375. Skipping back 15 s from 5000 ms gives
                    // a negative value, which is clamped to 0. With a zero duration nothing is
                    // sent.
                    ListenTogetherTransportGate {
                        // The transport: shuffle (its Smart Shuffle mode), the skip buttons, previous,
                        // play/pause, next and repeat, as visibleControls shows them; the skips move skipSeconds.
                        Transport(
                            playback, onToggle, onPrevious, onNext, onShuffle, onRepeat, autoMixEnabled, onToggleAutoMix, autoMixSource,
                            controls = visibleControls, seekSeconds = skipSeconds,
                            onSeek = { seconds ->
                                if (playback.durationMs > 0) onSeek(((playback.guardedPositionMs + seconds * 1000L).toFloat() / playback.durationMs).coerceIn(0f, 1f))
                            },
                        )
                        // The song's stars (CoverImageLoader.7's BarRating), given a handler; the bar's heart stands beside them.
                        if (onRate != null) BarRating(rating, onRate, favorite, null)
                        // The favorite pill appears only with a handler; its icon, label and tint
                        // all flip together with favorite.
                        onFavorite?.let {
                            PillIcon(if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                if (favorite) "Remove from favorites" else "Add to favorites", if (favorite) colors.accent else colors.iconTint, it)
                        }
                    }
                }
                BarDivider()
                // Arguments are positional up to the modifier, so their order must match
                // CenterSection's parameters. The secondary slot is a lambda only when collapse is
                // true and at least one secondary handler exists, otherwise null. The cover slot
                // uses the same press fallback as the compact branch.
                CenterSection(
                    subtitle, isBuffering, showTime, timeDisplay, onTimeDisplayToggle, playback, title, onSeek,
                    onOpenNowPlaying, onTrackClick, onMoreClick, onOpenLink, onOpenArtist, onOpenAlbum,
                    timerActive, timerEndsAt, timerEndOfTrack, onTimerClick, streamInfo, showStreamInfo,
                    menuActions,
                    if (collapse && (onSecondaryClick != null || onSelectedIndexChange != null)) {
                        {
                            SecondaryControls(
                                selectedIndex, onSelectedIndexChange, secondaryActive, onSecondaryClick,
                                secondaryEnabled,
                            )
                        }
                    } else {
                        null
                    },
                    Modifier.weight(1f),
                    onArtistClick = onArtistClick,
                    waveform = waveform,
                    badgeStateHolder = badgeStateHolder,
                    listenerStats = listenerStats,
                    cover = {
                        SwipeableBarCover(playback, artworkUrl, onNext, onPrevious, onOpenMiniPlayer ?: onTrackClick ?: onOpenNowPlaying,
                            animateArtworkOnSwipe, animateArtworkOnChange)
                    },
                )
                BarDivider()
                // The trailing cluster is dropped only in the stacked width band. Because barWidth
                // is 0dp on the first composition, the cluster shows until the real width is
                // known.
                if (!stacked) {
                    // The badge scale is computed from the bar width's raw dp number.
                    CastStatusBadge(
                        castStatus,
                        WidgetLayout.scaleFor(WidgetLayout.WidgetStyle.DESKTOP_BAR, barWidth.value),
                        Modifier.padding(end = 4.dp),
                    )
                    if (playback.canSetVolume) {
                        VolumeControl(progress, onVolumeChange)
                    }
                    // The Lyrics pill is accented while the lyrics side panel is open. Without a
                    // lyrics handler, a press opens the now-playing view.
                    PillIcon(
                        Icons.Filled.ChatBubbleOutline,
                        "Lyrics",
                        if (sidePanel == SidePanel.LYRICS) colors.accent else colors.iconTint,
                        onLyricsClick ?: onOpenNowPlaying,
                    )
                    // The Up Next pill follows the same rule for the queue panel.
                    PillIcon(
                        Icons.AutoMirrored.Filled.FormatListBulleted,
                        "Up Next",
                        if (sidePanel == SidePanel.QUEUE) colors.accent else colors.iconTint,
                        onUpNextClick ?: onOpenNowPlaying,
                    )
                    // Same cast logic as the compact branch, but an active cast is tinted with
                    // highlight rather than accent.
                    onCastClick?.let { onClick ->
                        val icon = if (castDevice != null) CastConnectedIcon else CastIcon
                        val label = castDevice?.let { CastDevices.displayName(it) } ?: "Play on a speaker or TV"
                        val tint = if (castDevice == null && castStatus == null) colors.iconTint else colors.highlight
                        PillIcon(icon, label, tint, { onClick() })
                    }
                }
            }
        }
        // Composed in every layout, outside the Row and aligned to the card's bottom centre. Its
        // scale is taken without the bar width.
        CastStatusBadge(
            castStatus,
            WidgetLayout.scaleFor(WidgetLayout.WidgetStyle.DESKTOP_BAR),
            Modifier.align(Alignment.BottomCenter),
        )
    }
}

// --- Live badge -------------------------------------------------------------

/**
 * Rounded "LIVE" badge: a small coloured dot followed by a bold label.
 */
@Composable
private fun LivePill() {
  val c = DesktopThemeColors.current
  // clip comes before background so the pill is fully rounded, and padding comes after so it sits
  // inside the coloured area.
  Row(
    modifier = Modifier
      .clip(CircleShape)
      .background(c.focused)
      .padding(horizontal = 10.dp, vertical = 5.dp),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      modifier = Modifier
        .size(7.dp)
        .clip(CircleShape)
        .background(c.destructive),
    )
    Text(text = "LIVE", color = c.textPrimary, style = AppTypography.caption().copy(fontWeight = FontWeight.Bold))
  }
}

// --- Volume control ---------------------------------------------------------

/**
 * Volume icon that toggles a popup with the volume controls on click.
 * Scrolling over it adjusts the volume and pings the scroll indicator.
 */
@Composable
private fun VolumeControl(volume: Float, onChange: (Float) -> Unit) {
  val c = DesktopThemeColors.current
  // The popup's open flag lives only in this composable and is lost when it leaves composition.
  var toggled by remember { mutableStateOf(false) }
  val indicator = VolumeScroll.rememberVolumeScrollIndicator()
  // remember keyed on indicator keeps the same function reference across recompositions, so the
  // scroll modifier only sees a new callback when the indicator changes.
  val onHover = remember(indicator) { indicator::ping }
  Box(
    modifier = VolumeScroll.scrollAdjustsVolume(
      Modifier,
      volume = volume,
      onChange = onChange,
      onScroll = onHover,
    ),
    contentAlignment = Alignment.TopStart,
  ) {
    // A click flips toggled, which shows or hides the popup below.
    pillIcon(
      icon = volumeIcon(volume),
      contentDescription = "Volume",
      tint = c.textSecondary,
      onClick = { toggled = !toggled },
    )
    // The scroll indicator is hidden while the popup is open, so the two never show together.
    if (!toggled) {
      VolumeScroll.VolumeScrollIndicator(indicator = indicator, volume = volume)
    }
    // Popup opens above the icon while toggled.
    if (toggled) {
      // The IntOffset is in pixels, so -64 lifts the popup 64 px above its aligned position.
      // onDismissRequest resets toggled, so closing from outside gives the same state as clicking
      // the icon again.
      Popup(
        alignment = Alignment.TopCenter,
        offset = IntOffset(0, -64),
        onDismissRequest = { toggled = false },
        properties = PopupProperties(focusable = true),
      ) {
        VolumePopover(value = volume, onChanged = onChange, colors = c)
      }
    }
  }
}

@Composable
private fun RadioStopButton(colors: DesktopColors, onStop: () -> Unit) {
    // The stop button is a 30dp accent circle. The icon tint comes from
    // DesktopThemeColors.current, not from the colors parameter.
    Box(
        Modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(colors.accentSolid)
            .onPress(onStop),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.Filled.Stop,
            "Stop",
            Modifier.size(17.dp),
            tint = DesktopThemeColors.current.onAccent
        )
    }
}

/** Default size of a [PillIcon]. */
private val PillIconSize = 36.dp

/** Icon button with hover tracking, wrapped in a tooltip that shows
 *  [tooltip], or [description] when none is given. */
@Composable
@Suppress("DEPRECATION")
internal fun PillIcon(
    vector: ImageVector,
    description: String,
    tint: Color,
    onClick: () -> Unit,
    tooltip: String? = null,
    height: Dp = PillIconSize
) {
    val colors = DesktopThemeColors.getColors()
    // Each PillIcon owns its interaction source, so hover is tracked per button.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Tooltip(tooltip ?: description) {
        // The same height is used for width and height, so the clip gives a circle. indication is
        // null, so the hover background is the only visual feedback.
        Box(
            modifier = Modifier
                .size(height)
                .clip(CircleShape)
                .background(if (hovered) colors.mutedText else Color.Transparent)
                .clickable(interactionSource = interaction, indication = null, onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(vector, contentDescription = description, tint = tint)
        }
    }
}

/** Small vertical separator in the bar. */
@Composable
private fun BarDivider() {
    val colors = DesktopThemeColors.getColors()
    // The divider is 1dp wide and 28dp tall in the muted text colour.
    Box(modifier = Modifier.width(1.dp).height(28.dp).background(colors.mutedText))
}

/** Thin progress line: [elapsedFrac] is the played fraction, [bufferedFrac]
 *  the buffered fraction (a fainter band behind the played portion, drawn only
 *  when ahead of it). [showBuffering] overlays a buffering band on the line. */
@Composable
internal fun ProgressLine(
    elapsedFrac: Float,
    bufferedFrac: Float,
    showBuffering: Boolean = false
) {
    // Layers are drawn in order: the muted track, the buffered band, the elapsed band, then the
    // optional buffering overlay. With elapsed 0.3 and buffered 0.6, a faint band covers 0 to 60%
    // and the stronger elapsed band covers 0 to 30% over it. With buffered 0.2 the faint band is
    // skipped. Each fraction is clamped to 0..1, so 1.4 fills the width.
    val colors = DesktopThemeColors.getColors()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(2.dp)
            .clip(CircleShape)
            .background(colors.mutedText)
    ) {
        if (bufferedFrac > elapsedFrac) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(bufferedFrac.coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .background(colors.primaryText.copy(alpha = 0.22f))
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth(elapsedFrac.coerceIn(0f, 1f))
                .fillMaxHeight()
                .background(colors.primaryText.copy(alpha = 0.45f))
        )
        if (showBuffering) {
            BufferingBand(colors.primaryText, getIsCompactLocal().current)
        }
    }
}

@Composable
internal fun SleepTimerBadge(
    colors: DesktopColors,
    color: Color,
    onClick: () -> Unit,
    endOfTrack: Boolean,
    remainingMillis: Long?,
    state: androidx.compose.runtime.MutableState<Long>,
) {
    // A chrome background with a 14% tint of color over it. onPress comes before padding, so the
    // padded area responds to presses too.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(colors.chrome)
            .background(color.copy(alpha = 0.14f))
            .border(1.dp, color.copy(alpha = 0.35f), CircleShape)
            .onPress(onClick)
            .padding(horizontal = 5.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Bedtime, "Cancel sleep timer", modifier = Modifier.size(9.dp), tint = color)
        // End of track wins over a countdown. Otherwise the state's value is subtracted from
        // remainingMillis: 600000 minus 120000 formats 480000 ms. With neither, only the icon
        // shows.
        val label = when {
            endOfTrack -> "End of track"
            remainingMillis != null -> formatDuration(remainingMillis - readLongState(state))
            else -> null
        }
        if (label != null) Text(label, color = color, maxLines = 1, style = AppTypography.baseStyle.copy(fontSize = 9.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace, lineHeight = 11.sp))
    }
}

/**
 * These helpers read and write the shared flags. Because readers call them during composition,
 * each write recomposes the chip, menu or popover that reads the flag.
 */
private fun readLongState(state: MutableState<Long>) = state.value
private fun isMenuOpen(menuOpen: MutableState<Boolean>) = menuOpen.value
private fun setMenuOpen(menuOpen: MutableState<Boolean>, open: Boolean) { menuOpen.value = open }
private fun openMenu(menuOpen: MutableState<Boolean>) = setMenuOpen(menuOpen, true)
private fun closeMenu(menuOpen: MutableState<Boolean>) = setMenuOpen(menuOpen, false)

@Composable
internal fun QualityChip(
    primary: QualityLabels.Badge,
    colors: DesktopColors,
    accentColor: Color,
    badgeStateHolder: BadgeStateHolder?,
    onClick: (() -> Unit)?,
) {
    // The chip owns its menu flag and passes it to QualityChipPopup, which both opens and closes
    // it.
    val menuOpen = remember { androidx.compose.runtime.mutableStateOf(false) }
    val label = QualityLabels.prettyLabels(primary.text)
    val chipTextStyle = AppTypography.baseStyle.copy(
        fontSize = 8.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        lineHeight = 10.sp,
    )
    val chipModifier = Modifier
        .clip(RoundedCornerShape(3.dp))
        .background(colors.chrome)
        .background(accentColor.copy(alpha = 0.14f))
        .border(1.dp, accentColor.copy(alpha = 0.38f), RoundedCornerShape(3.dp))
        .padding(horizontal = 4.dp, vertical = 1.dp)

    QualityChipPopup(
        holder = badgeStateHolder,
        content = {
            QualityChipContent(content = {
                Text(
                    label,
                    modifier = chipModifier.then(if (onClick != null) Modifier.onPress(onClick) else Modifier),
                    color = accentColor,
                    maxLines = 1,
                    style = chipTextStyle,
                )
            })
        },
        menuOpen = menuOpen,
    )
}

/**
 * When the holder supplies a setter, every pick is forwarded, including the current style. Without
 * one, only picking a different style dismisses.
 */
private fun handleAudioPathSelection(popups: FlameMarkOptions, style: BadgeStyle, currentStyle: BadgeStyle) {
    if (popups.onEvent != null) {
        popups.onEvent(style)
    } else if (style != currentStyle) {
        popups.onDismiss?.invoke()
    }
}

/**
 * The list has two entries: Audio Path, which sets the flag to true, and a submenu with one
 * checkable entry per BadgeStyle, where the current style is checked.
 */
private fun audioPathMenuItems(menuOpen: androidx.compose.runtime.MutableState<Boolean>, currentStyle: BadgeStyle, popups: FlameMarkOptions) = listOf(
    MenuEntry.Item("Audio Path") { openMenu(menuOpen) },
    MenuEntry.Submenu(
        label = "Player badge style",
        entries = BadgeStyle.entries.map { style ->
            MenuEntry.Checkable(
                label = style.displayName,
                checked = style == currentStyle,
            ) { handleAudioPathSelection(popups, style, currentStyle) }
        },
    ),
)

@Composable
private fun QualityChipContent(content: @Composable () -> Unit) {
    Tooltip("Opens the Audio Path.") { content() }
}

@Composable
private fun QualityChipPopup(
    holder: BadgeStateHolder?,
    content: @Composable () -> Unit,
    menuOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The chip is always composed; the popover is added beside it only while the flag is true.
    // A press on the chip, or a secondary click, opens its menu: the Audio Path and the badge style.
    val style = holder?.badgeStyle?.invoke() ?: BadgeStyle.DETAILED
    // Without a holder, or when it reports no style, DETAILED is shown as current. The menu list
    // is rebuilt from the lambda each time it is requested.
    QualityChipMenuContent({ audioPathMenuItems(menuOpen, style, FlameMarkOptions(handler = holder, onEvent = holder?.setBadgeStyle)) }, content)
    // The popover needs both the flag and a holder. With a null holder the flag can still become
    // true, but nothing is composed.
    if (isMenuOpen(menuOpen) && holder != null) {
        // remember keeps one dismiss lambda across recompositions instead of creating a new one
        // each time.
        val onDismiss: () -> Unit = remember { { closeMenu(menuOpen) } }
        AudioPathPopover(h = holder, onDismiss = onDismiss)
    }
}

/** The quality chip's menu: Audio Path, which opens the Audio Path, and Player badge style. */
@Composable
internal fun QualityMenu(handler: BadgeStateHolder, expanded: Boolean, onDismiss: () -> Unit) {
    // The Audio Path popover has its own flag here, so it shows or hides independently of
    // expanded.
    val audioPathOpen = remember { mutableStateOf(false) }
    if (expanded) {
        MenuPopup(audioPathMenuItems(audioPathOpen, handler.badgeStyle(), FlameMarkOptions(handler = handler, onEvent = handler.setBadgeStyle)), onDismiss)
    }
    if (isMenuOpen(audioPathOpen)) AudioPathPopover(h = handler, onDismiss = { closeMenu(audioPathOpen) })
}

/** The quality chip's badge: [badge]'s text in [color]; a press runs [onTap]. */
@Composable
internal fun QualityBadge(badge: QualityLabels.Badge, colors: DesktopColors, color: Color, onTap: (() -> Unit)?) {
    val shape = RoundedCornerShape(3.dp)
    // Uses the same chip styling as QualityChip, but without the tooltip or menu.
    Text(
        QualityLabels.prettyLabels(badge.text),
        modifier = Modifier.clip(shape).background(colors.chrome).background(color.copy(alpha = 0.14f))
            .border(1.dp, color.copy(alpha = 0.38f), shape).padding(horizontal = 4.dp, vertical = 1.dp)
            .then(if (onTap != null) Modifier.onPress(onTap) else Modifier),
        color = color,
        maxLines = 1,
        style = AppTypography.baseStyle.copy(fontSize = 8.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, lineHeight = 10.sp),
    )
}

@Composable
private fun QualityChipMenuContent(menuItems: () -> List<MenuEntry>, content: @Composable () -> Unit) { RenleVoMenu.CapsuleButton(menuItems, content) }

/** Circular thumb on the scrubber. */
@Composable
internal fun ScrubberThumb(colors: DesktopColors) {
    // A 4dp dot in the tertiary text colour. mergeDescendants is false, so its description stays
    // on this node.
    Box(
        modifier = Modifier
            .size(4.dp)
            .background(colors.textTertiary, CircleShape)
            .semantics(mergeDescendants = false) { contentDescription = "Reported to your server" },
    )
}

/** Forwards a scrubbed value, ignoring null. */
private fun notifyValue(
    onValueChange: (Float) -> Unit,
    value: Float?,
) {
    // Null values are dropped, so only real scrubbed positions reach onValueChange.
    if (value != null) onValueChange(value)
}

/** Content of the volume popover: mute icon, volume slider and loud icon in one row. */
@Composable
private fun VolumePopover(
    value: Float,
    onChanged: (Float) -> Unit,
    colors: DesktopColors,
) {
    Row(
        modifier = Modifier
            .scrollAdjustsVolume(value, onChanged)
            .shadow(12.dp, RoundedCornerShape(AppShapes.popoverCornerRadius))
            .clip(RoundedCornerShape(AppShapes.popoverCornerRadius))
            .background(colors.surfaceEl2)
            .border(1.dp, colors.hairline, RoundedCornerShape(AppShapes.popoverCornerRadius))
            .padding(horizontal = Dimens.gutter, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(Dimens.gutterCompact),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Filled.VolumeMute, null, tint = colors.textTertiary, modifier = Modifier.size(10.dp))
        // Volume changes during a drag through onSeek, with nulls filtered out, and once more at
        // the end through onSeekEnd. The onSeek wrapper is remembered against onChanged, so it
        // changes only when the callback does.
        Scrubber(
            progress = value.coerceIn(0f, 1f),
            modifier = Modifier.width(VolumeSliderWidth),
            onSeek = remember(onChanged) { { scrubbed: Float? -> notifyValue(onChanged, scrubbed) } },
            onSeekEnd = onChanged,
            contentDescription = "Volume",
        )
        Icon(Icons.AutoMirrored.Filled.VolumeUp, null, tint = colors.textTertiary, modifier = Modifier.size(10.dp))
    }
}

private val ControlSpacing = 2.dp

@Composable
private fun Transport(
    playbackState: DesktopPlaybackState,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onShuffle: () -> Unit,
    onRepeat: () -> Unit,
    automixActive: Boolean = false,
    onAutomix: (() -> Unit)? = null,
    automixLabel: String? = null,
    controls: Set<PlayerControls.PlaybackControl> = PlayerControls.getPlaybackControls().toSet(),
    seekSeconds: Int = 15,
    onSeek: ((Int) -> Unit)? = null
) {
    val colors = DesktopThemeColors.getColors()
    // The interval picks the jump icons. When JumpIcons has no icon for it, the 10-second icons
    // below are used.
    val seekInterval = SeekInterval.fromSeconds(seekSeconds)
    Row(
        modifier = Modifier.Companion,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Companion.CenterVertically,
    ) {
        // Shuffle
        if (controls.contains(PlayerControls.PlaybackControl.SHUFFLE)) {
            // The shuffle icon, label and description all follow shuffleMode, and its tint shows
            // whether shuffle is on.
            pillIcon(
                icon = SmartShuffleIcons.iconFor(playbackState.shuffleMode),
                label = SmartShuffleIcons.label(playbackState.shuffleMode),
                color = if (playbackState.isShuffleEnabled) colors.resolvedAccentSolid else colors.textSecondary,
                onClick = onShuffle,
                contentDescription = SmartShuffleIcons.contentDescription(playbackState.shuffleMode),
            )
        }

        // Skip buttons need both the control in the set and an onSeek handler.
        if (controls.contains(PlayerControls.PlaybackControl.SKIP_BACK) && onSeek != null) {
            pillIcon(
                icon = JumpIcons.iconFor(seekInterval, forward = false) ?: Icons.Filled.Replay10,
                label = "Skip Back",
                color = colors.textSecondary,
                onClick = { invokeNegated(onSeek, seekSeconds) },
                contentDescription = "Skip Back",
            )
        }

        // Previous
        pillIcon(Icons.Filled.FastRewind, "Previous Track", colors.textPrimary, onPrevious, elevation = ControlSpacing)

        Tooltip(if (playbackState.isPlaying) "Pause" else "Play") {
            TransportPlayPauseButton(colors, onPlayPause, playbackState)
        }

        // Next
        pillIcon(Icons.Filled.FastForward, "Next Track", colors.textPrimary, onNext, elevation = ControlSpacing)

        if (controls.contains(PlayerControls.PlaybackControl.SKIP_FORWARD) && onSeek != null) {
            pillIcon(
                icon = JumpIcons.iconFor(seekInterval, forward = true) ?: Icons.Filled.Forward10,
                label = "Skip Forward",
                color = colors.textSecondary,
                onClick = { invokeWithValue(onSeek, seekSeconds) },
                contentDescription = "Skip Forward",
            )
        }

        // Repeat
        if (controls.contains(PlayerControls.PlaybackControl.REPEAT)) {
            // The repeat button is accented for ONE and ALL and neutral for OFF.
            pillIcon(
                icon = if (playbackState.repeatMode == RepeatMode.ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                label = when (playbackState.repeatMode) {
                    // This when has no else branch, so a new RepeatMode value will not
                    // compile until it gets a label here.
                    RepeatMode.ONE -> "Repeat, this song"
                    RepeatMode.OFF -> "Repeat, off"
                    RepeatMode.ALL -> "Repeat, all"
                },
                color = if (playbackState.repeatMode != RepeatMode.OFF) colors.resolvedAccentSolid else colors.textSecondary,
                onClick = onRepeat,
                contentDescription = "Repeat",
            )
        }

        // takeIf yields the handler only when AUTOMIX is in the set, so a missing handler or a
        // missing control leaves the button out.
        val autoMixAction = onAutomix.takeIf { controls.contains(PlayerControls.PlaybackControl.AUTOMIX) }
        if (autoMixAction != null) {
            AutoMixSourceMenuArea {
                AutoMixButton(
                    enabled = automixActive,
                    label = automixLabel,
                    colors = colors,
                    onClick = autoMixAction
                )
            }
        }
    }
}

@Composable
fun RadioStopButton(onStop: () -> Unit) {
    // This public overload wraps the private colour-taking overload in a tooltip; the two are told
    // apart by their parameter count.
    val colors = DesktopThemeColors.getColors()
    Tooltip("Stop") {
        RadioStopButton(colors, onStop)
    }
}

/**
 * invokeNegated turns a 15-second skip into onSeek(-15), which NowPlayingBar converts into a
 * position 15000 ms earlier.
 */
private fun invokeNegated(onSeek: (Int) -> Unit, seconds: Int) = onSeek(-seconds)
private fun invokeWithValue(onSeek: (Int) -> Unit, seconds: Int) = onSeek(seconds)

/** The transport's AutoMix toggle, accented while on; its tooltip names the source AutoMix seeds from, [label], when one is known. */
@Composable
private fun AutoMixButton(enabled: Boolean, label: String?, colors: DesktopColors, onClick: () -> Unit) {
    // A known source name appears twice in the tooltip. Without one, a generic sentence is used.
    val autoMixTooltip = label?.let {
        "AutoMix \u00b7 " + it + ": keep playing " + it + "-powered similar tracks when the queue ends"
    } ?: "AutoMix: keep playing similar tracks when the queue ends"
    pillIcon(Icons.Filled.AllInclusive, if (enabled) "AutoMix, on" else "AutoMix, off", if (enabled) colors.accent else colors.textSecondary, onClick, autoMixTooltip)
}

private val BarHeight = 52.dp
/**
 * Used as the side of the More Actions button's box.
 */
private val ArtworkPadding = 24.dp
/**
 * Used as CompactTitle's line height.
 */
private val TextColorValue = 12.sp

private fun updateSeekProgress(seekProgress: MutableState<Float?>, value: Float?) {
    seekProgress.value = value
}

// Clears the pending seek value before handing the final position on.
private fun finishSeek(onCommit: (Float) -> Unit, seekProgress: MutableState<Float?>, value: Float) {
    // The pending value is cleared before onCommit runs, so anything reading seekProgress during
    // the commit already sees null.
    seekProgress.value = null
    onCommit(value)
}

@Composable
internal fun PlaybackSeekBar(
    interactionSource: MutableInteractionSource,
    playbackState: DesktopPlaybackState,
    onSeek: (Float) -> Unit,
    colors: DesktopColors,
) {
    val progress = playbackState.progress
    // Seeking through semantics is offered only when the track is seekable and has a positive
    // duration; otherwise the handler is null.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .hoverable(interactionSource = interactionSource)
                .progressSemantics(
                    "Playback position",
                    progress,
                    if (playbackState.canSeek && playbackState.durationMs > 0L) onSeek else null,
                ),
        contentAlignment = Alignment.Center,
    ) {
        ProgressLine(
            progress,
            DisplayFormatter.ratioOf(playbackState.bufferedPositionMs, playbackState.durationMs),
            playbackState.isBuffering || playbackState.isTranscoding,
        )
        if (playbackState.isBuffering || playbackState.isTranscoding) {
            // Transcoding takes priority over buffering when both are true.
            Text(
                text = if (playbackState.isTranscoding) "Transcoding…" else "Buffering",
                modifier = Modifier.align(Alignment.CenterEnd),
                color = colors.textPrimary,
                textAlign = TextAlign.End,
                style =
                    AppTypography.statusLabel.copy(
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Monospace,
                    ),
                maxLines = 1,
            )
        }
    }
}

@Composable
internal fun CompactTitle(
    track: Track?,
    colors: DesktopColors,
    onClick: (() -> Unit)? = null,
) {
    Text(
        text = songTitle(track?.title ?: "", colors.textPrimary, AppTypography.trackTitle.fontSize),
        modifier = if (onClick != null) Modifier.onPress(onClick) else Modifier,
        color = colors.textPrimary,
        style = AppTypography.trackTitle.copy(lineHeight = TextColorValue),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
internal fun MoreActionsButton(colors: DesktopColors) {
    // A 24dp box centring a 14dp icon; it has no click handling of its own.
    Box(
        modifier = Modifier.size(ArtworkPadding),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.MoreHoriz,
            contentDescription = "More Actions",
            modifier = Modifier.size(14.dp),
            tint = colors.textSecondary,
        )
    }
}
