/*
 * Declares the suspending calls an import pass relies on: loading tracks, matching a query to an
 * import status, checking whether an id is imported, saving planned scrobbles, reading server play
 * stamps between two bounds, loading starred ids, starring, and listing, creating and filling
 * playlists.
 */
package app.renlevo.android.api.importer

import app.renlevo.android.api.StarKind
import app.renlevo.android.model.Track
import app.renlevo.android.model.historyimport.ImportStatus
import app.renlevo.android.model.historyimport.PlannedScrobble
import app.renlevo.android.model.historyimport.ServerPlayStamp
import app.renlevo.android.model.historyimport.StarredIds

/**
 * What an import pass reads from and writes to.
 */
interface ImportSource {
    val sourceName: String

    suspend fun loadTracks(): List<Track>

    suspend fun findMatch(query: String): ImportStatus

    suspend fun isImported(id: String): Boolean

    suspend fun saveEntries(entries: List<PlannedScrobble>, source: String)

    /**
     * The list is nullable, so callers must handle null apart from an empty list.
     */
    suspend fun loadEntriesBetween(from: Long, to: Long): List<ServerPlayStamp>?

    suspend fun loadStarredIds(): StarredIds?

    suspend fun star(source: String, key: StarKind)

    suspend fun listPlaylistNames(): Set<String>

    suspend fun createPlaylist(name: String, candidates: List<String>): String?

    suspend fun addToPlaylist(id: String, ids: List<String>)
}
