/*
 * Keeps a per-server, per-user list of quick-play extras, capped at four, using pure functions
 * that return new lists instead of mutating input. Callers get a storage key from buildExtraKey,
 * decode the stored string with fromJson, change the list with addExtra, removeExtraById or the
 * move helpers, and encode it with toJson. Both codec directions pass through dedupeExtras, so
 * blank targets, repeated ids and entries beyond four are dropped on each round trip. Availability
 * filtering is separate: a set left null means unknown and keeps every extra of that kind.
 */
package app.renlevo.android.model

import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

object QuickPlayExtras {
    private val json = Json { ignoreUnknownKeys = true }

    fun buildExtraKey(serverUrl: String?, username: String?): String? {
        val serverValue = serverUrl?.takeIf { it.isNotEmpty() } ?: return null
        val userValue = username?.takeIf { it.isNotEmpty() } ?: return null
        // When parsing throws or finds no host, the whole server string becomes the namespace;
        // with a host, scheme, port and path are left out of the key.
        val host = runCatching { URI(serverValue).host }.getOrNull()?.takeIf { it.isNotEmpty() }
        val namespace = host ?: serverValue
        return "app.renlevo.home.quickPlayExtras.$namespace.$userValue"
    }

    fun canAddMore(currentExtras: List<QuickPlayExtra>): Boolean = currentExtras.size < 4

    fun containsExtra(candidate: QuickPlayExtra, currentExtras: List<QuickPlayExtra>): Boolean =
        currentExtras.any { it.id == candidate.id }

    data class AddResult(val extras: List<QuickPlayExtra>, val outcome: AddOutcome)
    enum class AddOutcome { ADDED, FULL, DUPLICATE }

    /**
     * The duplicate check runs before the size check, so re-adding an existing id to a full list
     * reports DUPLICATE, not FULL; both rejections return the input list unchanged.
     */
    fun addExtra(candidate: QuickPlayExtra, currentExtras: List<QuickPlayExtra>): AddResult {
        if (containsExtra(candidate, currentExtras))
            return AddResult(currentExtras, AddOutcome.DUPLICATE)
        if (!canAddMore(currentExtras)) return AddResult(currentExtras, AddOutcome.FULL)
        return AddResult(currentExtras + candidate, AddOutcome.ADDED)
    }

    fun removeExtraById(extraId: String, currentExtras: List<QuickPlayExtra>): List<QuickPlayExtra> =
        currentExtras.filter { it.id != extraId }

    fun moveExtras(
        fromIndices: Collection<Int>,
        toIndex: Int,
        currentExtras: List<QuickPlayExtra>,
    ): List<QuickPlayExtra> {
        // Out-of-range and repeated indices are dropped and the rest sorted, so moved items keep
        // their original relative order.
        val validIndices = fromIndices.filter { it in currentExtras.indices }
            .distinct()
            .sorted()
        if (validIndices.isEmpty()) return currentExtras

        val insertIndex = toIndex.coerceIn(0, currentExtras.size)
        val moving = validIndices.map { currentExtras[it] }
        val remaining = currentExtras.filterIndexed { index, _ -> index !in validIndices }.toMutableList()
        // toIndex counts positions in the original list, so the removed items before it are
        // subtracted to map it into remaining. Example: moving index 0 to 3 in A,B,C,D leaves
        // B,C,D, shifts the insert to 2 and gives B,C,A,D.
        val removedBeforeInsert = validIndices.count { it < insertIndex }
        val adjustedInsert = (insertIndex - removedBeforeInsert).coerceIn(0, remaining.size)
        remaining.addAll(adjustedInsert, moving)
        return remaining
    }

    fun moveByOffset(
        fromIndex: Int,
        offset: Int,
        currentExtras: List<QuickPlayExtra>,
    ): List<QuickPlayExtra> {
        if (offset == 0) return currentExtras
        if (fromIndex !in currentExtras.indices) return currentExtras
        val targetIndex = fromIndex + offset
        if (targetIndex !in currentExtras.indices) return currentExtras
        // Moving down inserts after the target because moveExtras subtracts the removed source.
        // Example: index 1, offset 1 in A,B,C gives insert 3, adjusted to 2 in A,C, so the result
        // is A,C,B.
        val insertIndex = if (offset > 0) targetIndex + 1 else targetIndex
        return moveExtras(listOf(fromIndex), insertIndex, currentExtras)
    }

    fun toJson(extras: List<QuickPlayExtra>): String =
        json.encodeToString(quickPlayExtrasSerializer, extras.dedupeExtras())

    fun fromJson(raw: String?): List<QuickPlayExtra> {
        if (raw.isNullOrEmpty()) return emptyList()
        // Text that is not JSON or not an array yields an empty list; elements that fail to decode
        // are skipped one by one.
        val element = runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonArray ?: return emptyList()
        val decoded = element.mapNotNull { runCatching { json.decodeFromJsonElement(QuickPlayExtra.serializer(), it) }.getOrNull() }
        return decoded.dedupeExtras()
    }

    // Drops extras without a target and repeated ids, keeping at most 4.
    fun List<QuickPlayExtra>.dedupeExtras(): List<QuickPlayExtra> {
        val seen = HashSet<String>()
        val result = ArrayList<QuickPlayExtra>()
        for (extra in this) {
            // Blank targets are skipped before their id is recorded, so a later entry with the
            // same id and a real target is still kept.
            if (extra.targetId.isBlank()) continue
            if (seen.add(extra.id)) {
                result += extra
                if (result.size == 4) break
            }
        }
        return result
    }

    data class Availability(
        val genresWithSongs: Set<String>? = null,
        val stations: Set<String>? = null,
        val playlists: Set<String>? = null,
        val artists: Set<String>? = null,
    ) {
        companion object {
            val EMPTY = Availability()
        }
    }

    // An extra counts as unavailable only when its kind's set is known and lacks the target.
    fun isUnavailable(extra: QuickPlayExtra, availability: Availability): Boolean =
        when (extra.kind) {
            // Genre targets match without regard to case; the other kinds need an exact string
            // match.
            QuickPlayExtra.Kind.GENRE ->
                availability.genresWithSongs?.none { it.equals(extra.targetId, ignoreCase = true) }
                    ?: false

            QuickPlayExtra.Kind.RADIO_STATION ->
                availability.stations?.let { extra.targetId !in it } ?: false

            QuickPlayExtra.Kind.PLAYLIST ->
                availability.playlists?.let { extra.targetId !in it } ?: false

            QuickPlayExtra.Kind.ARTIST ->
                availability.artists?.let { extra.targetId !in it } ?: false
        }

    fun withoutUnavailable(
        extras: List<QuickPlayExtra>,
        availability: Availability,
    ): List<QuickPlayExtra> = extras.filterNot { isUnavailable(it, availability) }

    /**
     * LinkedHashSet keeps kinds in the order they first appear.
     */
    fun kindsOf(extras: List<QuickPlayExtra>): Set<QuickPlayExtra.Kind> = extras.mapTo(LinkedHashSet()) { it.kind }

    private val quickPlayExtrasSerializer: KSerializer<List<QuickPlayExtra>> = ListSerializer(QuickPlayExtra.serializer())
}
