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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.compose.material3.Icon
import app.renlevo.desktop.onPress

private val BarHorizontalPadding = 700.dp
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
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Starts at 0.dp, so the first frame uses neither the collapsed nor the stacked layout. The
    // real width arrives from onSizeChanged after layout and triggers a recomposition.
    var barWidth by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current
    // Worked numbers: 800dp sets collapse, 500dp sets stacked, and 695dp sets neither, since the
    // thresholds are 700dp and 690dp.
    val collapse = barWidth >= BarHorizontalPadding
    // The > 0.dp check keeps the unmeasured first frame from counting as stacked.
    val stacked = barWidth > 0.dp && barWidth < BarCenteredMaxWidth
    // Returns after the remember calls, so barWidth keeps its last measured value while no track
    // is shown. Nothing is drawn, so onSizeChanged does not fire again until a track returns.
    if (!playback.hasPlayableItem) return

    val shape: Shape = RoundedCornerShape(Radius.large)
    // Order matters. The width is read before any padding, so the thresholds apply to the full
    // slot. The shadow comes before clip so it is drawn outside the rounded shape, and the border
    // comes after background so it paints on top.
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
            if (playback.isCompact()) {
                // A station or live stream pauses and plays from here, as Ctrl+P and MPRIS do, and stops.
                ControlsPanel(enabled = true) {
                    TransportPlayPauseButton(colors, onToggle, playback)
                    onStop?.let { RadioStopButton(it) }
                }
                ExpandButton(onExpand)
                BarDivider()
                // With no onTrackClick, tapping the track info opens Now Playing.
                TrackInfo(playback, title, onTrackClick ?: onOpenNowPlaying, Modifier.weight(1f))
                LivePill()
                BarDivider()
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (playback.canSetVolume) {
                        VolumeControl(progress, onVolumeChange)
                    }
                    // The cast button appears only when a click handler is given.
                    onCastClick?.let { onClick ->
                        val icon = if (castDevice != null) CastConnectedIcon else CastIcon
                        val label = castDevice?.let { CastDevices.displayName(it) } ?: "Play on a speaker or TV"
                        // Stays neutral only when there is neither a connected device nor a status
                        // message.
                        val tint = if (castDevice == null && castStatus == null) colors.iconTint else colors.accent
                        BarIconButton(icon, label, tint, { onClick() })
                    }
                    TrailingMenu()
                }
            } else {
                ControlsPanel(enabled = true) {
                    ListenTogetherTransportGate {
                        PlaybackControls(
                            playback, onPrevious, onToggle, onNext, onShuffle, onRepeat, favorite, onFavorite,
                            statusText, visibleControls, skipSeconds, onSkipSecondsChange,
                        )
                    }
                }
                BarDivider()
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
                )
                BarDivider()
                // On narrow bars the whole trailing group is dropped, including volume, lyrics, up
                // next and cast.
                if (!stacked) {
                    CastStatusBadge(
                        castStatus,
                        WidgetLayout.scaleFor(WidgetLayout.WidgetStyle.DESKTOP_BAR, barWidth.value),
                        Modifier.padding(end = 4.dp),
                    )
                    if (playback.canSetVolume) {
                        VolumeControl(progress, onVolumeChange)
                    }
                    BarIconButton(
                        Icons.Filled.ChatBubbleOutline,
                        "Lyrics",
                        if (sidePanel == SidePanel.LYRICS) colors.accent else colors.iconTint,
                        onLyricsClick ?: onOpenNowPlaying,
                    )
                    BarIconButton(
                        Icons.AutoMirrored.Filled.FormatListBulleted,
                        "Up Next",
                        if (sidePanel == SidePanel.QUEUE) colors.accent else colors.iconTint,
                        onUpNextClick ?: onOpenNowPlaying,
                    )
                    onCastClick?.let { onClick ->
                        val icon = if (castDevice != null) CastConnectedIcon else CastIcon
                        val label = castDevice?.let { CastDevices.displayName(it) } ?: "Play on a speaker or TV"
                        // In this layout an active cast state uses highlight, while the compact
                        // layout uses accent.
                        val tint = if (castDevice == null && castStatus == null) colors.iconTint else colors.highlight
                        BarIconButton(icon, label, tint, { onClick() })
                    }
                }
            }
        }
        // This badge is drawn in every layout and is centered on the bottom edge over the rest of
        // the bar.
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
  var toggled by remember { mutableStateOf(false) }
  val indicator = VolumeScroll.rememberVolumeScrollIndicator()
  // Remembered per indicator so the scroll modifier receives the same function reference on each
  // recomposition; it changes only when the indicator does.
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
    pillIcon(
      icon = volumeIcon(volume),
      contentDescription = "Volume",
      tint = c.textSecondary,
      onClick = { toggled = !toggled },
    )
    // The scroll indicator is hidden while the popup is open, so only one volume display shows at
    // a time.
    if (!toggled) {
      VolumeScroll.VolumeScrollIndicator(indicator = indicator, volume = volume)
    }
    // Popup opens above the icon while toggled.
    if (toggled) {
      // The offset is in pixels and lifts the popup 64 above its top-centre anchor. Being
      // focusable, it takes input focus, and any dismiss request closes it by clearing the toggle.
      Popup(
        alignment = Alignment.TopCenter,
        offset = IntOffset(0, -64),
        onDismissRequest = { toggled = false },
        properties = PopupProperties(focusable = true),
      ) {
        // The colours read here are passed to the popup content explicitly.
        VolumeControl(volume = volume, onChange = onChange, colors = c)
      }
    }
  }
}

@Composable
fun RadioStopButton(onStop: () -> Unit) {
    val colors = DesktopThemeColors.current
    // Same 30dp accent circle as the play/pause button, so the stop button fills the same slot
    // when the radio is playing.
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
