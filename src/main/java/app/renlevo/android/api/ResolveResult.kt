package app.renlevo.android.api

import app.renlevo.android.model.MusicSource

/**
 * Outcome of resolve. NotExternal means no request was sent. Failed may follow an artist request
 * that only partly finished.
 */
sealed interface ResolveResult {
    /** The id has no external source; nothing is done. */
    data object NotExternal : ResolveResult

    /** The song or album was requested. */
    data class Saving(val source: MusicSource) : ResolveResult

    /** Each of [count] external albums of an artist was requested. */
    data class SavingAlbums(val source: MusicSource, val count: Int) : ResolveResult

    /** A request failed, or the artist has no external albums. */
    data object Failed : ResolveResult
}
