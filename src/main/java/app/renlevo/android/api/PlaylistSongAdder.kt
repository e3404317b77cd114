package app.renlevo.android.api

/** Where [PlaylistAddQueue.drain] sends a queued add. */
interface PlaylistSongAdder {
    /** Adds [songIds] to the playlist [playlistId] on the server. */
    suspend fun add(playlistId: String, songIds: List<String>)

    /** Notes songs that a create already carried to the server; nothing is sent. */
    fun recordAdded(playlistId: String, songIds: List<String>) {}

    companion object {
        fun from(api: SubsonicApi): PlaylistSongAdder = object : PlaylistSongAdder {
            override suspend fun add(playlistId: String, songIds: List<String>) =
                api.addTracksToPlaylist(playlistId, songIds)
        }
    }
}
