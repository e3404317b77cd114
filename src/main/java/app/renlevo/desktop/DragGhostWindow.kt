/*
 * Renders a small floating window that trails the mouse pointer and shows one track's artwork,
 * title and optional subtitle. DragGhostWindow owns the window and a polling loop that moves it.
 * DragGhostContent draws the card and loads artwork in the background. The window exists only
 * while the caller keeps DragGhostWindow in composition.
 */
package app.renlevo.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import app.renlevo.desktop.system.inWindowUnits
import java.awt.MouseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Transparent, undecorated, always-on-top window that follows the OS cursor. Its position is
 * written directly via the AWT window's setLocation.
 */
@Composable
internal fun DragGhostWindow(item: NowPlaying.Content, darkTheme: Boolean, accentHex: String) {
    // The 260 by 60 dp size goes through inWindowUnits before reaching the window state, and the
    // card below fills all of it.
    val windowState = rememberWindowState(size = DpSize(260.dp, 60.dp).inWindowUnits())
    // The close request does nothing, so the window goes away only when the caller stops composing
    // it.
    Window(
        onCloseRequest = {},
        state = windowState,
        title = "",
        undecorated = true,
        transparent = true,
        resizable = false,
        focusable = false,
        alwaysOnTop = true,
    ) {
        // Runs once per window and is cancelled when the window leaves composition, which is the
        // only way the endless loop ends.
        LaunchedEffect(Unit) {
            // A disabled AWT window gets no mouse or keyboard events.
            window.isEnabled = false
            while (true) {
                // The pointer is read off the UI thread. A null result or a thrown exception both
                // become null, and that tick skips the move.
                val pointer = withContext(Dispatchers.IO) { runCatching { MouseInfo.getPointerInfo()?.location }.getOrNull() }
                if (pointer != null) {
                    // These are screen pixels from AWT, not dp. For example, a cursor at (500,
                    // 300) puts the window's top-left corner at (518, 318), so the window sits
                    // beside the cursor rather than under it.
                    window.setLocation(pointer.x + 18, pointer.y + 18)
                }
                // This gives about 60 moves per second, and the delay is where cancellation takes
                // effect.
                delay(16L)
            }
        }
        RenleVoDesktopTheme(dark = darkTheme, accentHex = accentHex) {
            DragGhostContent(item = item)
        }
    }
}

@Composable
private fun DragGhostContent(item: NowPlaying.Content) {
    val colors = DesktopThemeColors.current()
    val artworkSize = 40.dp
    val gap = 8.dp
    val coverArtId = item.coverArtId
    // Keyed on coverArtId, so a new id restarts the load. A null id or a failed load yields null,
    // and maxDim caps the decoded size at 200.
    val artwork by produceState<ImageBitmap?>(initialValue = null, key1 = coverArtId) {
        value = item.coverArtId?.let { id ->
            withContext(Dispatchers.IO) { runCatching { ArtworkLoader.load(id, maxDim = 200) }.getOrNull() }
        }
    }
    // A null or blank subtitle drops the second line entirely.
    val subtitle = item.subtitle?.takeIf { it.isNotBlank() }
    // The vertical space works out as 60 dp minus 2 × 2 dp outer padding minus 2 × 8 dp inner
    // padding, which leaves 40 dp. That matches the artwork size exactly.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(2.dp)
            .clip(RoundedCornerShape(10.dp))
            // The dark palette's elevated tone is a faint white veil: it is laid over the canvas, so the ghost stays
            // opaque and its text readable.
            .background(colors.elevated.compositeOver(colors.canvasOpaque))
            .border(1.dp, colors.resolvedAccentSolid, RoundedCornerShape(10.dp))
            .padding(8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.CenterVertically) {
            // The canvas colour shows behind the placeholder icon.
            Box(
                modifier = Modifier.size(artworkSize).clip(RoundedCornerShape(6.dp)).background(colors.canvas),
                contentAlignment = Alignment.Center,
            ) {
                if (artwork != null) {
                    // The `!!` is needed because a delegated `by` property cannot be smart-cast
                    // after the null check.
                    Image(
                        bitmap = artwork!!,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // The note icon shows while the artwork loads, when there is no cover id, or
                    // when the load fails.
                    Icon(
                        imageVector = Icons.Filled.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.resolvedAccentSolid,
                    )
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                // A single ellipsized line keeps a long title from overflowing the fixed-height
                // card.
                Text(
                    text = item.title,
                    style = AppTypography.appType.body(),
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        style = AppTypography.appType.bodySmall(),
                        color = colors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
