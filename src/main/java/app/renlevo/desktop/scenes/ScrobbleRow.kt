/*
 * Draws one play-history entry as a full-width row: a 36 dp cover thumbnail, or a music-note icon
 * when no image loads, then a stacked title, artist and album, then the played-ago text on the
 * right. Hovering the row tints its background with the theme's focused colour.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.drawWithDefaultContent
import app.renlevo.desktop.songTitle

private val defaultRowPadding = Dimens.rowPadding

@Composable
fun ScrobbleRow(history: HistoryPlay, horizontalPadding: Dp) {
    val colors = DesktopThemeColors.getColors()
    // Remembered so the same interaction source, and with it the hover state, survives
    // recomposition.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val bg = if (hovered) colors.focused else Color.Transparent

    // Modifier order matters here: clip comes before background so the hover tint has rounded
    // corners, and background comes before padding so the tint covers the padded area. The 0.85
    // alpha dims everything in the row, including the tint.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.medium)).background(bg).hoverable(interaction).alpha(0.85f).padding(horizontal = horizontalPadding, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(Dimens.gap)) {
        // A null result draws the music-note icon instead of an image.
        val cover = loadCoverImage(history.imageUrl)
        // Clipping before the elevated background gives the placeholder rounded corners behind
        // either the image or the icon.
        Box(contentAlignment = Alignment.Center, modifier = Modifier.size(36.dp).drawWithDefaultContent().clip(RoundedCornerShape(AppShapes.medium)).background(colors.elevated)) {
            // Crop fills the 36 dp square without letterboxing non-square covers.
            if (cover != null) Image(bitmap = cover, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) else Icon(Icons.Filled.MusicNote, null, modifier = Modifier.size(16.dp), tint = colors.textTertiary)
        }
        // weight(1f) gives the text column all width left after the cover and the time, so long
        // lines ellipsize rather than push the time out.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(text = songTitle(history.title, colors.textPrimary, AppTypography.body.fontSize), color = colors.textPrimary, style = AppTypography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank artist drops the line, so the column gets shorter.
            if (history.artist.isNotBlank()) Text(text = history.artist, color = colors.textSecondary, style = AppTypography.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The album line is skipped both when the album is null and when it is blank.
            history.album?.takeIf { it.isNotBlank() }?.let { Text(text = it, color = colors.textTertiary, style = AppTypography.caption, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        // This text has no overflow setting; the weighted column beside it takes the shrinking
        // instead.
        history.playedAgo?.takeIf { it.isNotBlank() }?.let { Text(text = it, color = colors.textTertiary, style = AppTypography.caption, maxLines = 1) }
    }
}
