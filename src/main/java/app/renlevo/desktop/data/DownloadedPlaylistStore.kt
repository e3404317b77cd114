package app.renlevo.desktop.data

import app.renlevo.android.api.PlaylistDownloadSyncer
import app.renlevo.android.model.ServerCandidateFinder
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Download-membership store kept as one JSON file per server under [directory]. The server is the
 * one named by [serverIdProvider]; with no server id, reads give an empty Book and writes are skipped.
 */
class DownloadedPlaylistStore(
    private val directory: Path = AppDirectories.stateDir(),
    private val serverIdProvider: () -> String?,
) : PlaylistDownloadSyncer.SyncStorage {

    fun baselinePlaylistIds(): Set<String> = currentBook().baselines.keys

    override fun getTrackIds(playlistId: String): List<String>? =
    currentBook().baselines[playlistId]

    override fun setTrackIds(playlistId: String, trackIds: List<String>?) {
        updateBook { book ->
        book.copy(
            baselines = if (trackIds == null) {
            // A null list removes the playlist's baseline rather than storing an empty one.
            book.baselines - playlistId
        } else {
            book.baselines + (playlistId to trackIds)
        }
        )
    }
    }

    override fun getSyncedIds(): Set<String> = currentBook().optedOut.toSet()
    /**
     * Sorting keeps the stored list stable whatever the set's order, so the same set compares
     * equal to the current Book and causes no rewrite.
     */
    override fun setSyncedIds(ids: Set<String>) { updateBook { it.copy(optedOut = ids.sorted()) } }
    override fun isEnabled(): Boolean = currentBook().libraryWideDownloadRequested
    override fun clear() { updateBook { it.copy(libraryWideDownloadRequested = false) } }

    /**
     * Exposes the playlist baselines as a download-ownership candidate source: a server counts as
     * many matches as it has baselined playlists, and syncing copies the source server's Book to the
     * target server.
     */
    fun ownershipSource(): ServerCandidateFinder.CandidateSource = object : ServerCandidateFinder.CandidateSource {
        override fun capability(): ServerCandidateFinder.Capability = ServerCandidateFinder.Capability.DOWNLOAD_OWNERSHIP
        override suspend fun countMatches(fingerprint: String): Int =
            loadBook(ServerCandidateFinder.normalizeHost(fingerprint)).baselines.size
        override suspend fun sync(sourceFingerprint: String, targetFingerprint: String) {
            val book = loadBook(ServerCandidateFinder.normalizeHost(sourceFingerprint))
            // This also makes the target the cached entry.
            saveBook(ServerCandidateFinder.normalizeHost(targetFingerprint), book)
        }
    }

    /** The per-server state, written as a whole to one file. */
    @Serializable
    private data class Book(
        val baselines: Map<String, List<String>> = emptyMap(),
        val optedOut: List<String> = emptyList(),
        val libraryWideDownloadRequested: Boolean = false,
    )

    /**
     * Unknown keys are ignored, and absent fields take the Book defaults.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The last decoded Book, keyed by its server id so a server switch doesn't reuse it. */
    @Volatile private var cachedEntry: Pair<String, Book>? = null

    // The file name carries a hash prefix of the server id rather than the id itself.
    private fun fileFor(serverId: String): Path =
        directory.resolve("downloaded-playlists-${serverId.digestPrefix()}.json")

    /**
     * Book for a server id, from the cache or else from disk. A missing or unreadable file gives an
     * empty Book; the result becomes the cached entry.
     */
    @Synchronized
    private fun loadBook(serverId: String): Book {
        // Only one server's Book is cached, so switching servers forces a read from disk.
        cachedEntry?.let { (cachedServer, cached) -> if (cachedServer == serverId) return cached }
        val book = runCatching {
            val file = fileFor(serverId)
            // An undecodable file also ends here as an empty Book, and the next save overwrites
            // it.
            if (Files.exists(file)) json.decodeFromString(Book.serializer(), Files.readString(file)) else Book()
        }.getOrDefault(Book())
        return book.also { entry -> cachedEntry = serverId to entry }
    }

    @Synchronized
    private fun updateBook(transform: (Book) -> Book) {
        val serverId = serverIdProvider() ?: return
        val current = loadBook(serverId)
        val next = transform(current)
        // Book is a data class, so an unchanged result compares equal and the file is not
        // rewritten.
        if (next != current) saveBook(serverId, next)
    }

    /** The current server's Book (empty Book when no server id is available). */
    private fun currentBook(): Book {
        val serverId = serverIdProvider() ?: return Book()
        return loadBook(serverId)
    }

    @Synchronized
    private fun saveBook(serverId: String, book: Book) {
        // The cache is updated first; write failures are ignored.
        cachedEntry = serverId to book
        runCatching {
            Files.createDirectories(directory)
            FileStore.writeText(fileFor(serverId), json.encodeToString(Book.serializer(), book))
        }
    }

    /**
     * Takes the first 8 digest bytes as 16 lowercase hex characters, with each byte formatted as
     * two digits, for example 10 as "0a".
     */
    private fun String.digestPrefix(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .take(8)
            .joinToString(separator = "") { "%02x".format(it) }

}
