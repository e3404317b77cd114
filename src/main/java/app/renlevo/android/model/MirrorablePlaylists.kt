/*
 * Filters other playlists down to those that can be mirrored, and maps load and read flags plus
 * the listed playlists to one display state.
 */
package app.renlevo.android.model

object MirrorablePlaylists {

    /**
     * A null song count is kept, since only a reported zero drops a playlist.
     */
    fun otherMirrorablePlaylists(others: List<Playlist>, currentId: String): List<Playlist> =
        others.filter { p ->
            p.id != currentId &&
                (p.songCount == null || p.songCount != 0) &&
                !CommentRules.isMirrorComment(p.comment)
        }

    enum class PlaylistState { LOADING, LISTED, UNREADABLE, EMPTY }

    fun stateOf(loaded: Boolean, readFailed: Boolean, partial: Boolean, listed: List<Playlist>): PlaylistState =
        when {
            !loaded -> PlaylistState.LOADING
            // Checked before emptiness, so a failed or partial read shows UNREADABLE rather than
            // EMPTY.
            readFailed || partial -> PlaylistState.UNREADABLE
            listed.isEmpty() -> PlaylistState.EMPTY
            else -> PlaylistState.LISTED
        }
}
