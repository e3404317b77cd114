package app.renlevo.android.model

/** The tracks of an all-songs fetch plus the number of incomplete albums. */
data class AllSongs(val tracks: List<Track> = emptyList(), val incompleteAlbums: Int = 0)
