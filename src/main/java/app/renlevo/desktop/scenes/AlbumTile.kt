package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Album
import app.renlevo.desktop.LocalSummaryStyle

/**
 * An album in a grid, drawn by [SceneGlyphTile]: the square cover (through [artwork] or [coverContent] with
 * the album's cover art id, the album glyph while there is none), the name with the year, and the artist under
 * it, in the lines that Settings' album titles give ([LocalSummaryStyle]). A click runs [onClick], or [onPlay] when no [onClick] is given; the play button on hover runs [onPlay];
 * a secondary click opens the menu ([RenleVoContextMenuArea]) of the actions given ([onPlay], [onEnqueue],
 * [onLike], [onEdit], [onDelete], [onMore], and Show Artist with [onArtistClick]).
 */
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
    /** False where the caller opens the tile's menu itself (the Albums grid's cells). */
    withMenu: Boolean = true,
) {
    val artistId = album.artistId
    val entries = listOfNotNull(
        onPlay?.let { MenuEntry.Item("Play", onClick = it) },
        onEnqueue?.let { MenuEntry.Item("Add to queue", onClick = it) },
        onLike?.let { MenuEntry.Item("Favorite", onClick = it) },
        onEdit?.let { MenuEntry.Item("Edit", onClick = it) },
        onDelete?.let { MenuEntry.Item("Delete", onClick = it) },
        onMore?.let { MenuEntry.Item("More", onClick = it) },
        onArtistClick?.takeIf { artistId != null }?.let { open -> MenuEntry.Item("Show Artist") { open(artistId!!) } },
    )
    val tile = @Composable {
        SceneGlyphTile(
            Icons.Filled.Album, album.name, round = false, onClick = { (onClick ?: onPlay)?.invoke() },
            secondaryText = album.artist, onPlay = onPlay, artworkUrl = album.coverArtId,
            artwork = artwork?.let { art -> { id: String, m: Modifier -> art(id, m) } } ?: coverContent, album = album,
            detailLevel = LocalSummaryStyle.current,
        )
    }
    Box(modifier) { if (entries.isEmpty() || !withMenu) tile() else RenleVoContextMenuArea({ entries }, content = tile) }
}
