package app.renlevo.android.model.offline

import app.renlevo.android.model.Track

/** One offline tile: a cached album, or a single cached song. */
sealed interface HomeTile {

    data class AlbumTile(val key: String) : HomeTile

    /**
     * The "song:" prefix sets song keys apart from album tile keys, which are bare album ids.
     */
    data class SongTile(val track: Track) : HomeTile {
        /** Identity key of this song tile. */
        val key: String get() = "song:${track.id}"
    }
}
