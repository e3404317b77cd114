package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.ExperimentalComposeUiApi
import app.renlevo.android.model.Album
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.tileClickable

/**
 * An album in a grid: the square cover (through [artwork] or [coverContent] with the album's
 * cover art id, a plain tile while there is none), the name, and the artist and year under it.
 * A click runs [onClick], or [onPlay] when no [onClick] is given; a secondary click opens the
 * menu of the actions given ([onPlay], [onEnqueue], [onLike], [onEdit], [onDelete], [onMore]).
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AlbumTile(
    album: Album,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onPlay: (() -> Unit)? = null,
    onEnqueue: (() -> Unit)? = null,
    onLike: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onMore: (() -> Unit)? = null,
    onArtistClick: ((String) -> Unit)? = null,
    artwork: (@Composable (artId: String?, modifier: Modifier) -> Unit)? = null,
    coverContent: (@Composable (String, Modifier) -> Unit)? = null,
) {
    val colors = DesktopThemeColors.colors
    var menuOpen by remember { mutableStateOf(false) }
    val actions = listOfNotNull(
        onPlay?.let { "Play" to it },
        onEnqueue?.let { "Add to queue" to it },
        onLike?.let { "Favorite" to it },
        onEdit?.let { "Edit" to it },
        onDelete?.let { "Delete" to it },
        onMore?.let { "More" to it },
    )
    Column(
        modifier
            .fillMaxWidth()
            .tileClickable { (onClick ?: onPlay)?.invoke() }
            .onPointerEvent(PointerEventType.Press) {
                if (it.button == PointerButton.Secondary && actions.isNotEmpty()) menuOpen = true
            },
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(AppShapes.medium))
                .background(colors.elevated),
        ) {
            val art = Modifier.fillMaxSize()
            when {
                artwork != null -> artwork(album.coverArtId, art)
                coverContent != null && album.coverArtId != null -> coverContent(album.coverArtId, art)
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                for ((label, action) in actions) {
                    DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; action() })
                }
            }
        }
        Text(
            album.name,
            style = AppTypography.titleSmall,
            color = colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp),
        )
        val line = listOfNotNull(album.artist, album.year?.toString()).joinToString(" · ")
        if (line.isNotEmpty()) {
            val artistId = album.artistId
            Text(
                line,
                style = AppTypography.bodySmall,
                color = colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = if (onArtistClick != null && artistId != null) Modifier.tileClickable { onArtistClick(artistId) } else Modifier,
            )
        }
    }
}
