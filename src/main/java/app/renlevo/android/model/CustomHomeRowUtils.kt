/*
 * Turns saved custom home row definitions into playlist lists and stores the definitions as JSON.
 * fillRow picks playlists by manual ids, by a name prefix or by owner. filterRows then reorders
 * SHUFFLE rows by a seeded hash, so the same seed and ids give the same order on every call, and
 * limitRows caps the result. Rows are stored under a key from buildRowId. decodeRows treats
 * missing or malformed text as no rows, and upsertRow and toggleItem return new lists.
 */
package app.renlevo.android.model

import java.net.URI
import kotlin.random.Random
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Custom home row persistence helpers. */
object CustomHomeRowUtils {
    /**
     * ignoreUnknownKeys lets stored JSON that has extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val rowsSerializer = ListSerializer(CustomHomeRow.serializer())

    /**
     * Gives a fresh value that can be passed to filterRows as shuffleSeed.
     */
    fun nextRandomLong(): Long = Random.nextLong()

    fun filterRows(
        row: CustomHomeRow,
        sourcePlaylists: List<Playlist>,
        username: String? = null,
        shuffleSeed: Long? = null,
    ): List<Playlist> {
        val base = fillRow(row, sourcePlaylists, username)
        // A SHUFFLE row with a null seed keeps its fill order.
        if (row.order == CustomHomeRow.Order.SHUFFLE && shuffleSeed != null) {
            return shuffleByHash(base, shuffleSeed)
        }
        return base
    }

    /**
     * The cap comes after shuffling, so a shuffled row shows the first 20 in hash order, not in
     * fill order.
     */
    fun limitRows(
        row: CustomHomeRow,
        sourcePlaylists: List<Playlist>,
        username: String?,
        shuffleSeed: Long?,
    ): List<Playlist> = filterRows(row, sourcePlaylists, username, shuffleSeed).take(20)

    fun filterRowsOrEmpty(
        row: CustomHomeRow?,
        sourcePlaylists: List<Playlist>,
        username: String?,
        shuffleSeed: Long?,
    ): List<Playlist> = row?.let { filterRows(it, sourcePlaylists, username, shuffleSeed) } ?: emptyList()

    /** Owner choices: Mine plus the other owners found in [sourcePlaylists], plus [currentOwner] if it is missing. */
    fun listOwners(
        sourcePlaylists: List<Playlist>,
        username: String?,
        currentOwner: CustomHomeRow.Owner?,
    ): List<CustomHomeRow.Owner> {
        // Names returned by PlaylistOwnerFilter.ownerNames become Named choices after Mine.
        val foreign = PlaylistOwnerFilter.ownerNames(sourcePlaylists, username)
        val result = mutableListOf<CustomHomeRow.Owner>(CustomHomeRow.Owner.Mine)
        result.addAll(foreign.map { CustomHomeRow.Owner.Named(it) })
        // A saved Named owner with no playlists in the source is still offered. The
        // case-insensitive check stops a saved "Foo" being added again when "foo" is already
        // listed.
        if (currentOwner is CustomHomeRow.Owner.Named &&
            foreign.none { it.equals(currentOwner.name, ignoreCase = true) }
        ) {
            result.add(currentOwner)
        }
        return result
    }

    /** Storage key built from the server host (or the raw URL) and the user; null if either is blank. */
    fun buildRowId(baseUrl: String?, username: String?): String? {
        val url = baseUrl?.trim().orEmpty()
        val user = username?.trim().orEmpty()
        if (url.isEmpty() || user.isEmpty()) return null
        val host = runCatching { URI(url).host }.getOrNull()
        val server = host?.takeIf { it.isNotEmpty() } ?: url
        return "renlevo.customHomeRows.$server.$user"
    }

    fun encodeRows(rows: List<CustomHomeRow>): String = json.encodeToString(rowsSerializer, rows)

    fun decodeRows(raw: String?): List<CustomHomeRow> {
        if (raw == null) return emptyList()
        // Malformed JSON gives an empty list, so bad stored text reads as no rows.
        return runCatching { json.decodeFromString(rowsSerializer, raw) }.getOrNull() ?: emptyList()
    }

    /**
     * Each row whose id matches is replaced where it stands. Without a match, the row goes at the
     * end.
     */
    fun upsertRow(rows: List<CustomHomeRow>, row: CustomHomeRow): List<CustomHomeRow> =
        if (rows.any { it.id == row.id }) {
            rows.map { if (it.id == row.id) row else it }
        } else {
            rows + row
        }

    /**
     * If entryId appears more than once, List.minus removes only its first copy.
     */
    fun toggleItem(items: List<String>, entryId: String): List<String> =
        if (items.contains(entryId)) items - entryId else items + entryId

    private fun fillRow(
        row: CustomHomeRow,
        sourcePlaylists: List<Playlist>,
        username: String?,
    ): List<Playlist> = when (val fill = row.fill) {
        is CustomHomeRow.Fill.Manual -> {
            // associateBy keeps the last playlist for a repeated id. Output follows fill.ids
            // order, and ids absent from the source are dropped.
            val byId = sourcePlaylists.associateBy { it.id }
            fill.ids.mapNotNull { byId[it] }
        }
        is CustomHomeRow.Fill.Prefix -> {
            val prefix = fill.text.trim().lowercase()
            // A blank prefix gives an empty row rather than every playlist.
            if (prefix.isEmpty()) {
                emptyList()
            } else {
                sourcePlaylists.filter { playlist -> matchesWordPrefix(playlist.name, prefix) }
            }
        }
        is CustomHomeRow.Fill.ByOwner -> sourcePlaylists.filter { playlist ->
            if (fill.onlyPublic && playlist.isPublic != true) return@filter false
            // The onlyPublic check above drops playlists whose isPublic is null. Named never
            // matches the user's own playlists, even when the owner name is the same.
            when (val owner = fill.owner) {
                is CustomHomeRow.Owner.Mine -> PlaylistOwnerFilter.matchesOwner(playlist, username)
                is CustomHomeRow.Owner.Named ->
                    !PlaylistOwnerFilter.matchesOwner(playlist, username) &&
                        playlist.owner.equals(owner.name, ignoreCase = true)
            }
        }
    }

    /** True if [prefix] matches the start of the name, or the start after skipping leading non-alphanumeric characters. */
    private fun matchesWordPrefix(name: String, prefix: String): Boolean {
        val n = name.lowercase()
        // Only leading non-alphanumeric characters are skipped, not later words. Example: prefix
        // "live" matches "[Live] Rock" through the tail "live] rock", but prefix "rock" fails on
        // "Best Rock".
        if (n.startsWith(prefix)) return true
        // A prefix that starts with punctuation can only match the name directly.
        if (!prefix.first().isLetterOrDigit()) return false
        val start = n.indexOfFirst { it.isLetterOrDigit() }
        // A name with no letters or digits gives an empty tail, which no non-empty prefix matches.
        val tail = if (start >= 0) n.substring(start) else ""
        return tail.startsWith(prefix)
    }

    fun isNotBlank(value: String): Boolean = value.isNotBlank()

    fun isBlank(value: String): Boolean = value.isBlank()

    /** Deterministic shuffle: orders by the seeded hash of each id, ties broken by id. */
    fun shuffleByHash(items: List<Playlist>, seed: Long): List<Playlist> {
        // Sorting by id after the hash keeps the order fixed when two hashes are equal.
        return items
            .map { item -> hashPlaylistId(seed, item.id) to item }
            .sortedWith(compareBy<Pair<ULong, Playlist>> { it.first }.thenBy { it.second.id })
            .map { it.second }
    }

    /** FNV-1a hash of the id, mixed with the seed through a SplitMix64 finalizer. */
    private fun hashPlaylistId(seed: Long, id: String): ULong {
        var hash: ULong = 0xcbf29ce484222325uL
        // The UTF-8 bytes of the id are hashed. ULong multiplication wraps modulo 2^64.
        for (byte in id.encodeToByteArray()) {
            hash = hash xor byte.toUByte().toULong()
            hash *= 0x100000001b3uL
        }
        // The seed is folded in after all bytes, so changing the seed changes every item's sort
        // key.
        val mixed = hash xor seed.toULong()
        return (mixed + 0x9e3779b97f4a7c15uL).let { x ->
            val step1 = (x xor (x shr 30)) * 0xbf58476d1ce4e5b9uL
            val step2 = (step1 xor (step1 shr 27)) * 0x94d049bb133111ebuL
            step2 xor (step2 shr 31)
        }
    }
}
