/*
 * Wraps content in a capsule button whose menu lists the current track's distinct artists. When
 * there are none, it shows the content alone.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.android.model.ArtistEntryExtractor
import app.renlevo.android.model.NowPlayingArtistEntry
import app.renlevo.android.model.Track

@Composable
fun NowPlayingArtistMenuArea(
    track: Track?,
    onArtistClick: (artistId: String) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val artists = ArtistEntryExtractor.getDistinctArtists(track)
    // With no artists, the content is drawn in a plain top-start box and no menu is offered.
    if (artists.isEmpty()) {
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) { content() }
        return
    }

    // The menu items are passed as a lambda, so the list is built only when it is requested.
    CapsuleButton(
        menuItems = { buildArtistItems(artists, onArtistClick) },
        modifier = modifier,
        content = content,
    )
}

/**
 * Two artists give three entries: an "Artists" section header, then one item per artist whose
 * click passes that artist's id.
 */
fun buildArtistItems(
    artists: List<NowPlayingArtistEntry>,
    onArtistClick: (artistId: String) -> Unit,
): List<MenuEntry> = listOf(MenuEntry.Section("Artists")) + artists.map { entry ->
    MenuEntry.Item(label = entry.name, onClick = { onArtistClick(entry.id) })
}
