package app.renlevo.android.api

/**
 * Storage seam for pending playlistAdd intents.
 */
interface PendingPlaylistAddStore {

    /** Outstanding intents. */
    var pendingAdds: List<PendingPlaylistAdd>
}
