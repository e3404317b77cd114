package app.renlevo.desktop.scenes

import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Track

/** Per-row extras for top-song rows: favorites, download state and ratings. */
data class TopSongRowChrome(
    val favorites: FavoriteIds = FavoriteIds(),
    val onToggleFavorite: ((Track) -> Unit)? = null,
    val showRowFavoriteButton: Boolean = true,
    val downloadedTrackIds: Set<String> = emptySet(),
    val onDownload: ((Track) -> Unit)? = null,
    val ratings: Map<String, Int> = emptyMap(),
)
