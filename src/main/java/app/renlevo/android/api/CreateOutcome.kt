package app.renlevo.android.api

/** What [PlaylistAddQueue.submitCreate] did with a new playlist. */
sealed interface CreateOutcome {
    /** The server created it under [playlistId]. */
    data class Created(val playlistId: String) : CreateOutcome

    /** The server was unreachable: the create waits in the queue under [localId]. */
    data class Queued(val localId: String) : CreateOutcome

    /** The server refused it. */
    data class Failed(val error: Throwable) : CreateOutcome
}
