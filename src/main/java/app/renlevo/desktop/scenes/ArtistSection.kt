/*
 * Renders one artist as a round SceneGlyphTile with a microphone glyph and the artist name as its
 * title. The cover art id is passed as the artwork URL.
 */
package app.renlevo.desktop.scenes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Artist
import app.renlevo.android.model.StreamingService

internal class ArtistSection(
    private val artist: Artist,
    private val onPlay: () -> Unit,
    private val onSelect: (Artist) -> Unit,
    private val imageContent: @Composable (coverArtId: String?, modifier: Modifier) -> Unit
) {
    @Composable
    fun render() {
        // Clicks go to an ArtistCallbackChain built from onPlay, onSelect and this artist. The
        // service shown is looked up from the artist id.
        SceneGlyphTile(
            vector = Icons.Filled.Mic,
            title = artist.name,
            round = true,
            onClick = ArtistCallbackChain(onPlay, onSelect, artist),
            service = StreamingService.fromId(artist.id),
            artworkUrl = artist.coverArtId,
            artwork = { url, modifier -> imageContent(url, modifier) },
        )
    }
}
