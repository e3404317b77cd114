package app.renlevo.desktop.scenes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.Layers
import androidx.compose.ui.graphics.vector.ImageVector
import app.renlevo.desktop.data.ServerHealthProbe

/** A filter category: its title, its icon and the fraction it reads from a [ServerHealthProbe]. */
enum class ArtistFilter(
    val title: String,
    val fraction: (ServerHealthProbe) -> Double,
    val icon: ImageVector
) {
    /**
     * Each lambda is stored, not its result, so fraction reads the given probe afresh on every
     * call.
     */
    ARTIST_IMAGES("Artist images", { it.artistImagePresence }, Icons.Filled.AccountBox),
    LYRICS("Lyrics", { it.lyricsPresence }, Icons.Filled.FormatQuote),
    ALBUM_COVERS("Album covers", { it.albumCoverPresence }, Icons.Filled.Layers);

    /**
     * Matching uses the constant name, case-sensitively, so "LYRICS" finds LYRICS but the title
     * "Lyrics" falls back to ARTIST_IMAGES.
     */
    companion object {
        /** Looks an entry up by [name]; unknown names fall back to [ARTIST_IMAGES]. */
        fun fromName(name: String): ArtistFilter =
            entries.firstOrNull { it.name == name } ?: ARTIST_IMAGES
    }
}
