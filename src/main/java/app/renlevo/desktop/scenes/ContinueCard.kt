/*
 * Shows one card per session playing on another device. It lets the user continue the session
 * here, open a control view, or hide the card. ContinueCardList passes the entries and a local
 * expanded flag to NowPlayingRules.toRows, then draws a ContinueRow for each returned row and a
 * "+N more" pill for the rest. Each row is built from smaller composables: a device badge chosen
 * by OS family, a pulsing status dot, title and artist text, and a progress bar. The progress bar
 * keeps its own one-second clock, measured from the nowMs timestamp passed down from the list.
 * Actions are never handled here; each one goes back to the caller through the callbacks.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.NowPlayingEntry
import app.renlevo.android.model.NowPlayingRules
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.isCompactLocal
import app.renlevo.desktop.onPress

/**
 * "Continue here" cards, one per session playing on another device, with a
 * "+N more" pill that expands the rows that are held back.
 */
private val continueColor = Color(0xFF34C759)
/**
 * Grey used both for the paused status dot and for the fallback speaker badge when no OS logo
 * applies.
 */
private val idleDot = Color(0xFF98989F)

/**
 * Draws the visible rows and the overflow pill. A null coverArt drops the artwork slot from every
 * row, and the default onControl returns null for every entry, so no Control button appears unless
 * the caller provides one.
 */
@Composable
fun ContinueCardList(
    items: List<NowPlayingEntry>,
    nowMs: Long,
    onContinue: (NowPlayingEntry) -> Unit,
    onHide: (NowPlayingEntry) -> Unit,
    modifier: Modifier = Modifier,
    coverArt: (@Composable (coverArtId: String?, modifier: Modifier) -> Unit)? = null,
    onControl: (NowPlayingEntry) -> (() -> Unit)? = { null }
) {
    val tc = DesktopThemeColors.colors
    // Nothing in this function sets the flag back to false, so once the pill is tapped the list
    // stays expanded while this composable remains in composition.
    var expanded by remember { mutableStateOf(false) }
    // toRows picks the rows to show for the current expanded state; the second value is only used
    // as the count printed on the pill.
    val (shown, more) = NowPlayingRules.toRows(items, expanded)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap),
        horizontalAlignment = Alignment.Start
    ) {
        shown.forEachIndexed { i, row ->
            key(i, NowPlayingRules.dedupeKey(row)) {
                ContinueRow(
                    row = row,
                    nowMs = nowMs,
                    onContinue = { onContinue(row) },
                    onHide = { onHide(row) },
                    coverArt = coverArt,
                    onControl = onControl(row)
                )
            }
        }
        // The pill appears only when rows are held back; tapping it sets expanded, which
        // recomposes and calls toRows again with true.
        if (more > 0) {
            Row(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clip(RoundedCornerShape(50))
                    .onPress { expanded = true }
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "+$more more",
                    color = tc.accentSolid,
                    style = AppTypography.T.caption.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1
                )
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = tc.accentSolid
                )
            }
        }
    }
}

@Composable
private fun ContinueRow(
    row: NowPlayingEntry,
    nowMs: Long,
    onContinue: () -> Unit,
    onHide: () -> Unit,
    coverArt: (@Composable (String?, Modifier) -> Unit)?,
    onControl: (() -> Unit)?
) {
    val tc = DesktopThemeColors.colors
    // The paused flag chooses both the dot colour and the "Paused" / "Playing now" label, so the
    // two always agree.
    val paused = NowPlayingRules.isPaused(row)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.cardRadius))
            .background(tc.chrome)
            .border(
                width = 1.dp,
                color = tc.accentSolid.copy(alpha = 0.28f),
                shape = RoundedCornerShape(AppShapes.cardRadius)
            )
            .padding(horizontal = 14.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no coverArt slot the row starts directly with the text column, with no empty gap.
        if (coverArt != null) {
            coverArt(
                row.track.coverArtId,
                Modifier.size(38.dp).clip(RoundedCornerShape(7.dp))
            )
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                DeviceBadge(row.playerName)
                // A null playerName shows the generic label here, while DeviceBadge receives the
                // same null and lets toOsFamily pick the badge.
                Text(
                    text = row.playerName ?: "Another device",
                    color = tc.resolvedAccentSolid,
                    style = AppTypography.T.caption,
                    maxLines = 1
                )
                LiveDot(paused)
                Text(
                    text = if (paused) "Paused" else "Playing now",
                    color = tc.textSecondary,
                    style = AppTypography.T.caption,
                    maxLines = 1
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = row.track.title,
                    color = tc.textPrimary,
                    style = AppTypography.T.body,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )
                // A blank artist is treated like a missing one, so the "·" separator is never
                // drawn with nothing after it.
                val artist = row.track.artist?.takeIf { it.isNotBlank() }
                if (artist != null) {
                    Text(
                        text = "·",
                        color = tc.textTertiary,
                        style = AppTypography.T.caption
                    )
                    Text(
                        text = artist,
                        color = tc.textSecondary,
                        style = AppTypography.T.caption,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                    )
                }
            }
            // Track duration is stored in seconds and converted to milliseconds, for example 215
            // becomes 215000. A null duration becomes 0, and ProgressLine then draws nothing.
            ProgressLine(
                positionMs = row.positionMs ?: 0L,
                durationMs = (row.track.duration ?: 0).toLong() * 1000L,
                nowMs = nowMs,
                rawState = row.state
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Continue here",
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(tc.accentSolid)
                    .onPress(onContinue)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                color = tc.onAccent,
                style = AppTypography.T.body,
                maxLines = 1
            )

            // The Control pill is drawn only when the caller supplied an action for this row.
            if (onControl != null) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(tc.accentSolid.copy(alpha = 0.16f))
                        .onPress(onControl)
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.Sensors,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = tc.accentSolid
                    )
                    Text(
                        text = "Control",
                        color = tc.accentSolid,
                        style = AppTypography.T.body,
                        maxLines = 1
                    )
                }
            }

            // The size is applied before clip and padding, so the tap target is 24dp while the
            // glyph is drawn in the inner 14dp.
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Hide",
                modifier = Modifier.size(24.dp)
                    .clip(RoundedCornerShape(50))
                    .onPress(onHide)
                    .padding(5.dp),
                tint = tc.textSecondary
            )
        }
    }
}

@Composable
private fun DeviceBadge(playerName: String?) {
    // Maps the player name to an OS family; families without a bundled logo fall back to the
    // speaker icon tinted grey.
    val family = NowPlayingRules.toOsFamily(playerName)
    val painter = badgePainter(family)
    if (painter != null) {
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.size(11.dp)
        )
    } else {
        Icon(
            imageVector = Icons.Filled.Speaker,
            contentDescription = null,
            modifier = Modifier.size(11.dp),
            tint = idleDot
        )
    }
}

@Composable
private fun badgePainter(family: NowPlayingRules.OsFamily): Painter? {
    val density = currentDensity()
    // The painter is cached per family, so the SVG is parsed once and not on every recomposition.
    // Only LINUX, APPLE and ANDROID have a file; any other family returns null at once without
    // touching resources.
    return remember(family) {
        val resName = when (family) {
            NowPlayingRules.OsFamily.LINUX -> "tux-gray.svg"
            NowPlayingRules.OsFamily.APPLE -> "apple-logo-gray.svg"
            NowPlayingRules.OsFamily.ANDROID -> "android-robot-gray.svg"
            else -> null
        } ?: return@remember null
        // A missing resource gives a null stream and so a null painter, and any exception while
        // parsing is swallowed to null. Both cases make DeviceBadge show the speaker icon. The
        // leading slash resolves the path from the classpath root, and use closes the stream after
        // loading.
        runCatching {
            val stream = UtilityHolder::class.java.getResourceAsStream("/badges/$resName")
            stream?.use { s -> loadSvgPainter(s, density) }
        }.getOrNull()
    }
}

/**
 * loadSvgPainter needs a Density, and the remember block in badgePainter cannot read composition
 * locals itself, so the density is read here beforehand.
 */
@Composable
private fun currentDensity(): Density = androidx.compose.ui.platform.LocalDensity.current

@Composable
private fun LiveDot(paused: Boolean) {
    // The transition is always created, even for paused rows. It swings alpha from 0.35 to 1 over
    // 900 ms and back again, a full pulse every 1.8 s.
    val transition = rememberInfiniteTransition()
    val pulseAlpha by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(900, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        )
    )
    // Paused rows and compact layouts keep the dot fully opaque; only a playing row in a
    // non-compact layout uses the animated value.
    val effectiveAlpha = if (paused) 1f else (if (isCompactLocal.current) 1f else pulseAlpha)
    Box(
        modifier = Modifier
            .size(6.dp)
            .alpha(effectiveAlpha)
            .clip(RoundedCornerShape(50))
            .background(if (paused) idleDot else continueColor)
    )
}

@Composable
private fun ProgressLine(
    positionMs: Long,
    durationMs: Long,
    nowMs: Long,
    rawState: String?
) {
    val tc = DesktopThemeColors.colors
    // With no known duration there is nothing to measure against, so no track or fill is drawn.
    if (durationMs <= 0L) return
    val playing = NowPlayingRules.isPlaying(rawState)
    // Re-read the wall clock once a second while the session is playing so
    // the fill keeps moving between updates.
    var elapsedMark by remember { mutableStateOf(nowMs) }
    // The effect restarts whenever a new snapshot time arrives or the play state flips. It first
    // resyncs elapsedMark with the wall clock. While playing it then ticks once a second until the
    // next restart or until the row leaves composition; a paused session sets the mark once and
    // stops.
    androidx.compose.runtime.LaunchedEffect(nowMs, playing) {
        elapsedMark = System.currentTimeMillis()
        while (playing) {
            kotlinx.coroutines.delay(1_000)
            elapsedMark = System.currentTimeMillis()
        }
    }
    // emittedAtMs is the time the snapshot was taken and nowMs is the local tick, so
    // progressFraction can account for time passed since the snapshot. A null result shows an
    // empty bar.
    val fraction = NowPlayingRules.progressFraction(
        positionMs = positionMs,
        durationMs = durationMs,
        state = rawState,
        emittedAtMs = nowMs,
        nowMs = elapsedMark
    ) ?: 0f

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 24.dp)
            .height(3.dp)
            .clip(RoundedCornerShape(50))
            .background(tc.textSecondary.copy(alpha = 0.22f))
    ) {
        // The fill takes the given fraction of the track's width, for example 0.5 fills half. The
        // track itself stops 24dp short of the column's right edge.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction)
                .height(3.dp)
                .clip(RoundedCornerShape(50))
                .background(tc.accentSolid)
        )
    }
}
