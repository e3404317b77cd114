package app.renlevo.android.api

/**
 * Storage seam for pending playlistAdd intents.
 */
interface PendingPlaylistAddStore {

    /** Outstanding intents. */
    var pendingAdds: List<PendingPlaylistAdd>

    fun load(): List<PendingPlaylistAdd> = pendingAdds

    fun save(list: List<PendingPlaylistAdd>) {
        pendingAdds = list
    }
}
