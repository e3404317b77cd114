package app.renlevo.android.api

import app.renlevo.android.model.Track

/** The offline library: tracks kept on this machine. */
object OfflineCatalog {
    /** A store of offline tracks (the downloads index). */
    interface Source {
        suspend fun tracks(): List<Track>
        suspend fun track(id: String): Track?
        suspend fun updateTrack(track: Track)
        /** Moves stored tracks onto the ids of [tracks]; old id → new id. */
        suspend fun rekey(tracks: List<Track>): Map<String, String>
        suspend fun updateCoverArt(trackId: String, coverArtId: String): Boolean
    }
}
