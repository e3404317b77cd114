/*
 * Renders an artist as a round tile showing its name and formatted album count, with an offline
 * badge beneath it when the artist is in the cached set. Both the tile click and its play button
 * pass this same artist to their own callback. Artwork drawing goes to the supplied artword slot.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Artist
import app.renlevo.desktop.DesktopColors

@Composable
internal fun ArtistCardContent(
    artist: Artist,
    artword: @Composable (String, Modifier) -> Unit,
    onArtistClick: (Artist) -> Unit,
    onArtistPlay: (Artist) -> Unit,
    cachedArtistIds: Set<String>,
    colors: DesktopColors,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SceneGlyphTile(
            vector = Icons.Filled.Mic,
            title = artist.name,
            round = true,
            onClick = { onArtistClick(artist) },
            artworkUrl = artist.coverArtId,
            secondaryText = MediaCountFormatter.formatCounts(artist.albumCount),
            onPlay = { onArtistPlay(artist) },
            artwork = gridTileArtworkSlot(360, artword),
        )
        // The cached set is matched by id or by name, so a set holding either one shows the badge.
        // For example, a set with only "a1" matches an artist whose id is "a1".
        if (artist.id in cachedArtistIds || artist.name in cachedArtistIds) {
            Icon(
                Icons.Filled.DownloadForOffline,
                contentDescription = "Downloaded",
                modifier = Modifier.size(14.dp),
                tint = colors.resolvedAccentSolid,
            )
        }
    }
}
