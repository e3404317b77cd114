package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import app.renlevo.android.model.Artist

/**
 * Renders one artist grid tile; each index passed in must be a valid position in artists.
 */
class ArtistItemContent(
    private val artists: List<Artist>,
    private val onClick: (Artist?) -> Unit,
    private val onSecondaryClick: (Artist?) -> Unit,
    private val cover: @Composable (String?, String, Shape, Modifier) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside artists throws here instead of rendering an empty tile.
        val artist = artists[index]
        Box(
            Modifier.width(scaledPrimary(homeCoverSide())),
            contentAlignment = Alignment.TopStart,
        ) {
            // Each remember is keyed on the callback and the artist, so a handler is rebuilt only
            // when either changes.
            artistGridTile(
                artist = artist,
                onClick = remember(onClick, artist) { ArtistClickHandler(onClick, artist) },
                onSecondaryClick = remember(onSecondaryClick, artist) {
                    ArtistSecondaryClickHandler(onSecondaryClick, artist)
                },
                cover = cover,
            )
        }
    }
}

/**
 * A Home shelf's artist tile ([ArtistItemContent]): the artist's picture in a circle ([cover] with the artist's
 * cover id, name and shape; the microphone glyph while it has none), the name under it; a click runs [onClick],
 * the play button on hover [onSecondaryClick].
 */
@Composable
internal fun artistGridTile(
    artist: Artist,
    onClick: () -> Unit,
    onSecondaryClick: () -> Unit,
    cover: @Composable (String?, String, Shape, Modifier) -> Unit,
) = SceneGlyphTile(Icons.Filled.Mic, artist.name, round = true, onClick = onClick, onPlay = onSecondaryClick,
    artworkUrl = artist.coverArtId, artwork = { id, modifier -> cover(id, artist.name, CircleShape, modifier) })
