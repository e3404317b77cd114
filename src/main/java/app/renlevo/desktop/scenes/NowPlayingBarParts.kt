package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.onClick
import androidx.compose.ui.input.pointer.PointerButton
import app.renlevo.android.api.ReachabilityMonitor
import app.renlevo.android.model.BadgeStyle
import kotlinx.coroutines.flow.StateFlow
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import app.renlevo.android.model.QualityBadgeOptions
import app.renlevo.android.model.Track
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.ArtistEntryExtractor
import app.renlevo.android.model.QualityLabels
import app.renlevo.android.model.TimeDisplayMode
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.ListenerStats
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.StreamInfo
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.onPress
import app.renlevo.desktop.player.DesktopPlaybackState

// The now-playing bar's parts that NowPlayingBar (CoverImageLoader.kt) names and no file holds,
// written from that caller.

val CastIcon: ImageVector get() = Icons.Filled.Cast
val CastConnectedIcon: ImageVector get() = Icons.Filled.CastConnected

/** A radio station or live stream plays: nothing to skip or seek, so the bar keeps to its compact row. */
fun DesktopPlaybackState.isCompact(): Boolean = hasRadio || isLiveStream

/**
 * A round icon button of the bar's pieces: [label] or [contentDescription] names it (and shows as its tooltip),
 * [color] or [tint] colours it, and [elevation] lifts it.
 */
@Composable
fun pillIcon(
    icon: ImageVector,
    label: String? = null,
    color: Color = Color.Unspecified,
    onClick: () -> Unit,
    contentDescription: String? = label,
    elevation: Dp = 0.dp,
    tint: Color = color,
) {
    val name = contentDescription ?: label.orEmpty()
    Tooltip(name) {
        Box(Modifier.size(32.dp).shadow(elevation, CircleShape).clip(CircleShape).onPress(onClick), contentAlignment = Alignment.Center) {
            Icon(icon, name, Modifier.size(18.dp), tint = if (tint == Color.Unspecified) AppTheme.colors.iconTint else tint)
        }
    }
}

/** VolumeScroll.kt's scroll-wheel volume and its readout, under the file's name as the bar's VolumeControl calls them. */
internal object VolumeScroll {
    @Composable
    fun rememberVolumeScrollIndicator(): LastTouch = app.renlevo.desktop.scenes.rememberVolumeScrollIndicator()

    fun scrollAdjustsVolume(modifier: Modifier, volume: Float, onChange: (Float) -> Unit, onScroll: () -> Unit): Modifier =
        modifier.scrollAdjustsVolume(volume, onChange, onScroll)

    @Composable
    fun VolumeScrollIndicator(indicator: LastTouch, volume: Float) = app.renlevo.desktop.scenes.VolumeScrollIndicator(indicator, volume)
}

/** [LastTouch.touch] under the name the bar's VolumeControl calls. */
internal fun LastTouch.ping() = touch()

/** [content] with the drop-down menu that [menuItems] builds: a secondary click opens it, or a press [content] does not take. */
@Composable
fun CapsuleButton(menuItems: () -> List<MenuEntry>, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier) { RenleVoMenu.CapsuleButton(menuItems, content) }
}

@Composable
fun ExpandButton(onExpand: () -> Unit) {
    PillIcon(Icons.Filled.OpenInFull, "Open Now Playing", AppTheme.colors.iconTint, onExpand)
}

/**
 * The bar's mini cover (NowPlayingBarArtworkAndTime.kt's [MiniArtwork]; a press runs [onClick]): a horizontal swipe plays the next
 * or the previous song ([FlingDecay]), and a new song's cover slides in from the side it comes from
 * ([SwipeTrackChange]), as Settings' Animate artwork when you swipe and when the song changes allow.
 */
@Composable
fun SwipeableBarCover(
    playback: DesktopPlaybackState, artworkUrl: String?, onNext: () -> Unit, onPrevious: () -> Unit, onClick: () -> Unit,
    animateOnSwipe: Boolean, animateOnChange: Boolean,
) {
    val track = playback.currentTrack ?: return
    val offset = remember { Animatable(0f) }
    val amount = remember { mutableStateOf(0f) }
    val dragging = remember { mutableStateOf(false) }
    val pendingText = remember { mutableStateOf<String?>(null) }
    val label = remember { mutableStateOf<String?>(null) }
    val lastSwipe = remember { mutableStateOf(playback.index to track.id) }
    val animating = remember { mutableStateOf(false) }
    val distance = with(LocalDensity.current) { 48.dp.toPx() }
    val decay = rememberSplineBasedDecay<Float>()
    val scope = rememberCoroutineScope()
    val latest by rememberUpdatedState(playback)
    LaunchedEffect(track.id, playback.index) {
        // A swipe's cover has slid off already: the change slides no second time, and the new cover springs back.
        pendingText.value = null
        SwipeTrackChange(playback, track.id, animateOnChange, dragging.value, distance, offset, lastSwipe, pendingText, label, animating)(this)
        if (!animating.value && offset.value != 0f) offset.animateTo(0f)
    }
    val fling = { velocity: Float ->
        scope.launch { FlingDecay(offset, decay, distance, latest, onNext, track.id, onPrevious, amount, dragging, pendingText, label)(this, velocity) }
        Unit
    }
    Box(
        Modifier.size(40.dp)
            .graphicsLayer { translationX = if (!animateOnSwipe) 0f else if (dragging.value) amount.value else offset.value }
            .pointerInput(track.id) {
                val velocity = VelocityTracker()
                detectHorizontalDragGestures(
                    onDragStart = { dragging.value = true; velocity.resetTracking() },
                    onDragEnd = { fling(velocity.calculateVelocity().x) },
                    onDragCancel = { fling(0f) },
                ) { change, dragAmount ->
                    velocity.addPosition(change.uptimeMillis, change.position)
                    amount.value += dragAmount
                    change.consume()
                }
            },
    ) { MiniArtwork(artworkUrl, onClick) }
}

/** The compact bar's trailing edge. */
@Composable
fun TrailingMenu() {
    Box(Modifier.width(Spacing.small))
}

/** The transport group; dimmed and inert while not [enabled]. */
@Composable
fun ControlsPanel(enabled: Boolean, content: @Composable () -> Unit) {
    Row(
        Modifier.alpha(if (enabled) 1f else 0.4f),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** The accent circle that plays or pauses; it shows what a press does. */
@Composable
fun TransportPlayPauseButton(colors: DesktopColors, onPlayPause: () -> Unit, playback: DesktopPlaybackState) {
    Box(
        Modifier.size(36.dp).clip(CircleShape).background(colors.accentSolid).onPress(onPlayPause),
        contentAlignment = Alignment.Center,
    ) {
        Icon(if (playback.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            if (playback.isPlaying) "Pause" else "Play", Modifier.size(20.dp), tint = colors.onAccent)
    }
}

/** The bar's cover as [NowPlayingBar] draws it (a swipe changes the song), for the middle's cover slot. */
internal val LocalBarCover = staticCompositionLocalOf<(@Composable () -> Unit)?> { null }

/** The playing song's waveform, which the expanded scrubber draws. */
internal val LocalBarWaveform = staticCompositionLocalOf<List<Float>?> { null }

/** The quality chip's badge style, Audio Path and style cycle (QualityTierBadge's, moved here as the chip reads it). */
internal val LocalTrackQualityState = staticCompositionLocalOf { FlameMarkOptions() }

/** [LocalTrackQualityState] under the name the middle (NowPlayingBar.kt) reads it by. */
internal val localFlameConfig get() = LocalTrackQualityState

internal val FlameMarkOptions.settings: QualityBadgeOptions get() = config

/** The badge style that [QualityBadgeOptions] holds, as the quality chip reads it. */
internal val QualityBadgeOptions.labelStyle: BadgeStyle get() = style

/** Picks the badge style after [current] (Detailed, then Simple, then Detailed again). */
internal fun FlameMarkOptions.cycleStyle(current: BadgeStyle) {
    val next = BadgeStyle.entries[(current.ordinal + 1) % BadgeStyle.entries.size]
    onEvent?.invoke(next) ?: onDismiss?.invoke()
}

/** [ReachabilityMonitor.unreachableFlow] under the name the quality chip calls. */
internal fun ReachabilityMonitor.getUnreachableFlow(): StateFlow<Boolean> = unreachableFlow

internal fun DesktopColors.getResolvedAccentSolid(): Color = resolvedAccentSolid

/** [content] whose secondary click runs [onClick]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MouseClickable(onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(Modifier.onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary), onClick = onClick)) { content() }
}

/**
 * Title, artist, quality, sleep timer and menu over the seek line: [TrackMiddle] (over
 * NowPlayingBar.kt's [nowPlayingBar]), whose seek line opens the expanded scrubber with its times while hovered.
 */
@Composable
fun CenterSection(
    subtitle: String?,
    isBuffering: Boolean,
    showTime: Boolean,
    timeDisplay: TimeDisplayMode,
    onTimeDisplayToggle: (() -> Unit)?,
    playback: DesktopPlaybackState,
    title: String?,
    onSeek: (Float) -> Unit,
    onOpenNowPlaying: () -> Unit,
    onTrackClick: (() -> Unit)?,
    onMoreClick: (() -> Unit)?,
    onOpenLink: ((String) -> Unit)?,
    onOpenArtist: (() -> Unit)?,
    onOpenAlbum: (() -> Unit)?,
    timerActive: Boolean,
    timerEndsAt: Long?,
    timerEndOfTrack: Boolean,
    onTimerClick: (() -> Unit)?,
    streamInfo: StreamInfo?,
    showStreamInfo: Boolean,
    menuActions: (() -> List<BarAction>)?,
    secondary: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
    onArtistClick: ((artistId: String) -> Unit)? = null,
    waveform: List<Float>? = null,
    badgeStateHolder: BadgeStateHolder? = null,
    listenerStats: ListenerStats? = null,
    cover: (@Composable () -> Unit)? = null,
) {
    val track = playback.currentTrack
    val openFirstArtist = { track?.let { ArtistEntryExtractor.getDistinctArtists(it).firstOrNull() }?.let { onArtistClick?.invoke(it.id) }; Unit }
    val style = badgeStateHolder?.badgeStyle?.invoke() ?: BadgeStyle.DETAILED
    val chip = FlameMarkOptions(QualityBadgeOptions(style), handler = badgeStateHolder, onEvent = badgeStateHolder?.setBadgeStyle)
    CompositionLocalProvider(LocalBarCover provides cover, LocalBarWaveform provides waveform, localFlameConfig provides chip) {
        TrackMiddle(
            // The quality chip's label, shown as Settings' stream-info switch says.
            title = streamInfo?.text.orEmpty(),
            showTime = showStreamInfo && streamInfo != null,
            timeMode = timeDisplay,
            onTimeClick = onTimeDisplayToggle,
            playback = playback,
            subtitle = "",
            onSeek = onSeek,
            // The cover's press.
            onPrevious = onOpenNowPlaying,
            onNext = onTrackClick,
            // The artist · album line: the artist, an artist of the song by id, the album.
            onShuffle = onOpenArtist ?: openFirstArtist,
            onQuery = onArtistClick,
            onRepeat = onOpenAlbum ?: onOpenNowPlaying,
            // The title's press.
            onLike = onTrackClick ?: onOpenNowPlaying,
            // The sleep timer's badge: its end, or the end of the song; a press cancels it.
            isLiked = timerActive,
            sleepTimerMillis = timerEndsAt,
            isSleepTimerActive = timerEndOfTrack,
            onSleepTimer = onTimerClick ?: {},
            info = listenerStats,
            menuEntries = menuActions?.let { actions -> { actions().map { MenuEntry.Item(it.label, onClick = it.onClick) } } },
            content = secondary,
            modifier = modifier,
        )
    }
}

/** The middle's cover: the bar's own ([LocalBarCover]), else the mini cover of [artwork]; a press runs [onClick]. */
@Composable
internal fun a(artwork: String, onClick: () -> Unit) {
    val cover = LocalBarCover.current
    if (cover != null) cover() else MiniArtwork(artwork.ifEmpty { null }, onClick)
}

/** The middle's title line. */
@Composable
internal fun a(track: Track?, colors: DesktopColors, onOpenNowPlaying: (() -> Unit)?) = CompactTitle(track, colors, onOpenNowPlaying)

/** The middle's artist · album line: [onArtistClick] opens the artist, [onAlbumClick] an artist by id, [onPlaylistClick] the album. */
@Composable
internal fun a(track: Track?, onArtistClick: (() -> Unit)?, onAlbumClick: ((String) -> Unit)?, onPlaylistClick: (() -> Unit)?, modifier: Modifier) =
    MetaLine(track, onArtistClick ?: {}, onAlbumClick, onPlaylistClick ?: {}, modifier)

/**
 * The middle's quality chip (CoverImageLoader.4's): the stream's label, accented when lossless, marked while offline;
 * a press opens its menu (the Audio Path, the badge style), a secondary click switches the badge style.
 */
@Composable
internal fun a(text: String, isLossless: Boolean, isLowerQualityLocalFile: Boolean, showFlameMark: Boolean) {
    if (text.isNotEmpty()) QualityChip(text, isPlaying = isLossless, interactive = true)
}

/** The middle's listener chip; [compactNumber] keeps the user's plays' place while they load. */
@Composable
internal fun a(stats: ListenerStats, compactNumber: Boolean) = ListenerChip(stats, compactNumber)

/** The middle's sleep-timer badge: [rating] is the timer's end, [isFavorite] a timer to the end of the song; [onRatingChange] cancels it. */
@Composable
internal fun a(rating: Long?, onRatingChange: () -> Unit, isFavorite: Boolean) {
    val colors = AppTheme.colors
    if (isFavorite) SleepTimerBadge(colors, colors.accentSolid, onRatingChange, true, null, remember { mutableStateOf(0L) })
    else SleepTimerBadge(rating, onRatingChange)
}

/** The middle's More button: a press opens [menuEntries]. */
@Composable
internal fun a(menuEntries: () -> List<MenuEntry>, colors: DesktopColors) = RenleVoMenu.CapsuleButton(menuEntries) { MoreActionsButton(colors) }

/** The middle's progress line. */
@Composable
internal fun a(progress: Float, bufferedFraction: Float) = ProgressLine(progress, bufferedFraction)

/** The expanded scrubber (ExpandedScrubber.kt's [ExpandedScrubber]) under the name [TrackMiddle] calls, with the song's waveform. */
@Composable
internal fun expandedScrubber(
    playback: DesktopPlaybackState, fraction: Float?, onScrubChange: (Float) -> Unit, onScrubEnd: (Float) -> Unit, canSeek: Boolean,
    timeMode: TimeDisplayMode, onTimeClick: (() -> Unit)?,
) = ExpandedScrubber(playback, fraction, { it?.let(onScrubChange) }, onScrubEnd, canSeek, timeMode, onTimeClick, LocalBarWaveform.current)

/** The height of the middle's seek line. */
internal val BarHeight3 = 4.dp

/** The gap that keeps the middle's badge row steady while the user's plays load. */
internal val SmallSpacing = 4.dp

typealias ContextMenuEntry = MenuEntry

/** The wide bar's extra toggle. */
@Composable
fun SecondaryControls(
    selectedIndex: Int,
    onSelectedIndexChange: ((Int) -> Unit)?,
    secondaryActive: Boolean,
    onSecondaryClick: (() -> Unit)?,
    secondaryEnabled: Boolean,
) {
    val colors = AppTheme.colors
    val click = onSecondaryClick ?: { onSelectedIndexChange?.invoke(selectedIndex + 1) }
    Box(Modifier.alpha(if (secondaryEnabled) 1f else 0.4f)) {
        PillIcon(Icons.Filled.Tune, "More controls", if (secondaryActive) colors.accent else colors.iconTint, { if (secondaryEnabled) click() })
    }
}

/** The cast connection's status line, when there is one. */
@Composable
fun CastStatusBadge(status: String?, scale: Float, modifier: Modifier = Modifier) {
    if (status == null) return
    val colors = AppTheme.colors
    Text(
        status,
        modifier.clip(RoundedCornerShape(6.dp)).background(colors.chrome).padding(horizontal = 6.dp, vertical = 2.dp),
        color = colors.accent,
        style = AppTypography.caption.copy(fontSize = AppTypography.caption.fontSize * scale),
        maxLines = 1,
    )
}

/**
 * The display glyph for [level] - a volume-off / soft / medium / full speaker - via the shared
 * formatter's bucketing.
 */
fun volumeIcon(level: Float): ImageVector = when (DisplayFormatter.volumeLevel(level)) {
    VolumeLevel.MUTED -> Icons.AutoMirrored.Filled.VolumeOff
    VolumeLevel.LOW -> Icons.AutoMirrored.Filled.VolumeMute
    VolumeLevel.MEDIUM -> Icons.AutoMirrored.Filled.VolumeDown
    VolumeLevel.HIGH -> Icons.AutoMirrored.Filled.VolumeUp
}

/** The badge's text and lossless flag under the names the bar's middle (NowPlayingBar.kt) reads. */
internal val QualityBadgeInfo.label: String get() = text
internal val QualityBadgeInfo.isLossless: Boolean get() = lossless

/** An icon with its [label] beside it, in a capsule that a press runs [onClick] on (NowPlayingCompactMetaAction.kt). */
@Composable
fun IconLabelButton(onClick: () -> Unit, icon: ImageVector, label: @Composable () -> Unit) {
    Row(
        Modifier.clip(CircleShape).onPress(onClick).padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(14.dp), tint = AppTheme.colors.iconTint)
        label()
    }
}

/** The compact meta line's action: the song's details. */
val CompactMetaIcon: ImageVector get() = Icons.Filled.Info

@Composable
fun CompactMetaLabel(colors: DesktopColors) {
    Text("Details", color = colors.textSecondary, style = AppTypography.caption, maxLines = 1)
}
