/*
 * Keeps, for each server id, a map of playlist id to ordered song ids, saved as a JSON file whose
 * name comes from a hash of that id. Public methods get the current server from serverIdProvider
 * and do nothing, or return empty, when it gives null. The ownership handler instead takes server
 * ids as arguments and normalizes them first. Every read goes through loadBook and its one-entry
 * cache, and every write goes through saveBook, which updates that cache before writing the file.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.ServerCandidateFinder
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * On-disk playlist → songId membership store. Persists each playlist's ordered
 * song-id list to a JSON file scoped per server, satisfying
 * [ServerCandidateFinder.CandidateSource] with capability
 * [ServerCandidateFinder.Capability.DOWNLOAD_OWNERSHIP].
 *
 * Thread-safe via @Synchronized on load/save. Uses [FileStore] for writes and
 * standard kotlinx.serialization JSON with ignoreUnknownKeys.
 */
class PlaylistMembershipStore(
  private val directory: Path = AppDirectories.stateDir(),
  private val serverIdProvider: () -> String?,
) {
  /**
   * Holds only the most recently used server's book, so switching servers replaces it and the next
   * call for the earlier server reads its file again.
   */
  @Volatile
  private var cache: Pair<String, Book>? = null

  @Synchronized
  fun addToPlaylist(playlistId: String, songIds: List<String>) {
    val serverId = serverIdProvider() ?: return
    // An empty list is ignored, so this call cannot clear a playlist; removeFromPlaylist drops the
    // entry instead.
    if (songIds.isEmpty()) return
    val current = loadBook(serverId)
    // The stored list is replaced rather than appended to, and an identical list skips the file
    // write.
    if (current.playlists[playlistId] == songIds) return
    saveBook(serverId, current.copy(playlists = current.playlists + (playlistId to songIds)))
  }

  fun getPlaylist(playlistId: String): List<String> {
    val serverId = serverIdProvider() ?: return emptyList()
    return loadBook(serverId).playlists[playlistId] ?: emptyList()
  }

  /** Every playlist's kept track ids, as [app.renlevo.desktop.PlaylistSync] reads them. */
  fun snapshot(): Map<String, List<String>> = getAllPlaylists()

  fun getAllPlaylists(): Map<String, List<String>> {
    val serverId = serverIdProvider() ?: return emptyMap()
    return loadBook(serverId).playlists
  }

  fun removeFromPlaylist(playlistId: String) {
    val serverId = serverIdProvider() ?: return
    val current = loadBook(serverId)
    if (current.playlists.containsKey(playlistId)) {
      saveBook(serverId, current.copy(playlists = current.playlists - playlistId))
    }
  }

  /** Returns a [ServerCandidateFinder.CandidateSource] for download ownership. */
  fun createOwnershipHandler(): ServerCandidateFinder.CandidateSource =
    object : ServerCandidateFinder.CandidateSource {

      override fun capability() = ServerCandidateFinder.Capability.DOWNLOAD_OWNERSHIP

      override suspend fun countMatches(serverId: String): Int {
        val normalized = ServerCandidateFinder.normalizeHost(serverId)
        // Counts playlists, not songs: a book with two playlists of five songs each gives 2.
        return loadBook(normalized).playlists.size
      }

      // Writes the whole source book over the target's, replacing any playlists the target already
      // had rather than merging them.
      override suspend fun sync(sourceServerId: String, targetServerId: String) {
        val normalizedSource = ServerCandidateFinder.normalizeHost(sourceServerId)
        val normalizedTarget = ServerCandidateFinder.normalizeHost(targetServerId)
        val sourceBook = loadBook(normalizedSource)
        // Persist the copy under the target server scope.
        saveBook(normalizedTarget, sourceBook)
      }
    }

  @Serializable
  private data class Book(
    val playlists: Map<String, List<String>> = emptyMap(),
  )

  @Synchronized
  private fun loadBook(serverId: String): Book {
    cache?.let { if (it.first == serverId) return it.second }
    /**
     * A missing file, an unreadable file or bad JSON all give an empty Book, which is cached like
     * one read from disk.
     */
    val book = runCatching {
      val file = membershipFile(serverId)
      if (Files.exists(file)) {
        json.decodeFromString(Book.serializer(), Files.readString(file))
      } else {
        Book()
      }
    }.getOrDefault(Book())
    cache = serverId to book
    return book
  }

  @Synchronized
  private fun saveBook(serverId: String, book: Book) {
    // The cache is set before writing and write errors are swallowed, so callers see the new book
    // even if the file was not written.
    cache = serverId to book
    runCatching {
      Files.createDirectories(directory)
      FileStore.writeText(membershipFile(serverId), json.encodeToString(Book.serializer(), book))
    }
  }

  private fun membershipFile(serverId: String): Path {
    val hash = hashId(serverId)
    return directory.resolve("playlist-membership-$hash.json")
  }

  /**
   * Keeps the first 8 of the 32 digest bytes, giving 16 lowercase hex characters in the file name.
   */
  private fun hashId(serverId: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val bytes = digest.digest(serverId.toByteArray())
    return bytes.take(8).joinToString("") { "%02x".format(it) }
  }

  private val json = Json {
     // Unknown JSON keys are ignored when reading membership files.
     ignoreUnknownKeys = true
   }
}
