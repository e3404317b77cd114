package app.renlevo.desktop.data

import app.renlevo.android.model.ServerCandidateFinder
import app.renlevo.android.model.PlaylistMirrorPlanner
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Desktop-owned persistence for mirror ledgers:
 *   - mirrored playlist ids
 *   - download ownership records
 *
 * One JSON file per server, keyed by a hash of the server id.
 * camelCase field names.
 */
class MirrorLedgerStore(
    private val directory: Path = AppDirectories.stateDir(),
    private val serverIdProvider: () -> String?,
) {
    /**
     * ignoreUnknownKeys lets files with extra fields still load.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    /**
     * Defaults let files that omit a field decode as empty.
     */
    @Serializable
    private data class Ledger(
        val mirroredPlaylistIds: List<String> = emptyList(),
        val ownership: Map<String, Row> = emptyMap(),
    )

    @Serializable
    private data class Row(
        val deliberate: Boolean = false,
        val playlistIds: List<String> = emptyList(),
        val suppressed: Boolean = false,
    )

    /** Identifier for the active server, or null when there is none. */
    fun getServerId(): String? = serverIdProvider()

    private fun ledgerFile(serverId: String): Path =
        directory.resolve("mirror-${sha256Key(serverId)}.json")

    private fun loadLedger(serverId: String): Ledger = loadLedgerOrNull(serverId) ?: Ledger()

    private fun loadLedgerOrNull(serverId: String): Ledger? =
        runCatching {
            val p = ledgerFile(serverId)
            /**
             * A missing file yields an empty Ledger; an unreadable file or malformed JSON yields
             * null, so callers never see an exception.
             */
            if (!Files.exists(p)) Ledger() else json.decodeFromString(Ledger.serializer(), Files.readString(p))
        }.getOrNull()

    private fun saveLedger(serverId: String, ledger: Ledger) {
        // Write failures are swallowed; a save that fails leaves the previous file as it was.
        runCatching {
            // The state directory may not exist yet on first save.
            Files.createDirectories(directory)
            FileStore.writeText(ledgerFile(serverId), json.encodeToString(Ledger.serializer(), ledger))
        }
    }

    /** Mirrored ids for the active server. */
    fun getMirroredPlaylistIds(): Set<String> {
        val id = getServerId() ?: return emptySet()
        return loadLedger(id).mirroredPlaylistIds.toSet()
    }

    /** Toggle the mirror flag for one playlist on the active server. */
    fun setPlaylistMirrored(playlistId: String, mirrored: Boolean) {
        val sid = getServerId() ?: return
        val ledger = loadLedgerOrNull(sid) ?: return
        val updated = if (mirrored) ledger.mirroredPlaylistIds + playlistId
                      else ledger.mirroredPlaylistIds - playlistId
        // distinct() keeps the list free of duplicates when an id that is already mirrored is
        // added again; order of first insertion is kept.
        saveLedger(sid, ledger.copy(mirroredPlaylistIds = updated.distinct()))
    }

    /** Ownership records for the active server. */
    fun getOwnership(): Map<String, PlaylistMirrorPlanner.Ownership> {
        val id = getServerId() ?: return emptyMap()
        return loadLedger(id).ownership.mapValues { (_, row) ->
            PlaylistMirrorPlanner.Ownership(row.deliberate, row.playlistIds.toSet(), row.suppressed)
        }
    }

    /** Replace the ownership ledger for the active server. */
    fun saveOwnership(value: Map<String, PlaylistMirrorPlanner.Ownership>) {
        val sid = getServerId() ?: return
        // The existing ledger is loaded first so the mirrored playlist ids survive; only the
        // ownership map is replaced wholesale.
        val ledger = loadLedgerOrNull(sid) ?: return
        val rows = value.mapValues { (_, o) ->
            Row(o.deliberate, o.mirroringPlaylistIds.toList(), o.suppressed)
        }
        saveLedger(sid, ledger.copy(ownership = rows))
    }

    /** Sync handler for the MIRRORED_PLAYLISTS capability: copies the
     *  source server's mirrored ids onto the target server. */
    fun playlistSyncHandler(): ServerCandidateFinder.CandidateSource =
        object : ServerCandidateFinder.CandidateSource {
            override fun capability() = ServerCandidateFinder.Capability.MIRRORED_PLAYLISTS
            override suspend fun countMatches(serverId: String): Int =
                loadLedger(ServerCandidateFinder.normalizeHost(serverId)).mirroredPlaylistIds.size
            override suspend fun sync(serverASocket: String, serverBSocket: String) {
                val targetSid = ServerCandidateFinder.normalizeHost(serverBSocket)
                val a = loadLedgerOrNull(ServerCandidateFinder.normalizeHost(serverASocket)) ?: return
                // The target ledger is read so that only mirroredPlaylistIds is overwritten and
                // its ownership records stay.
                val b = loadLedgerOrNull(targetSid) ?: return
                saveLedger(targetSid, b.copy(mirroredPlaylistIds = a.mirroredPlaylistIds))
            }
        }

    /** Sync handler for the DOWNLOAD_OWNERSHIP capability: copies the
     *  source server's ownership records onto the target server. */
    fun ownershipSyncHandler(): ServerCandidateFinder.CandidateSource =
        object : ServerCandidateFinder.CandidateSource {
            override fun capability() = ServerCandidateFinder.Capability.DOWNLOAD_OWNERSHIP
            override suspend fun countMatches(serverId: String): Int =
                loadLedger(ServerCandidateFinder.normalizeHost(serverId)).ownership.size
            override suspend fun sync(serverASocket: String, serverBSocket: String) {
                val targetSid = ServerCandidateFinder.normalizeHost(serverBSocket)
                val a = loadLedgerOrNull(ServerCandidateFinder.normalizeHost(serverASocket)) ?: return
                // Only ownership is copied; the target keeps its own mirrored playlist ids.
                val b = loadLedgerOrNull(targetSid) ?: return
                saveLedger(targetSid, b.copy(ownership = a.ownership))
            }
        }

    /** Per-server-id storage key. SHA-256 prefix keeps the filename short. */
    private fun sha256Key(input: String): String {
        // Only the first 6 digest bytes are kept, so each file name carries 12 hex characters,
        // e.g. "mirror-" + 12 hex + ".json". The id is hashed as UTF-8 bytes.
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(input.toByteArray())
            .take(6)
            .joinToString("") { "%02x".format(it) }
    }
}
