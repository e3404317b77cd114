/*
 * Keeps the snoozes for one server and user in a StateFlow, mirrors them into a SnoozeFilter and
 * writes them as JSON to the key-value store. On construction it restores the stored list and
 * drops expired entries, and it rewrites storage only if something was dropped. Each add or
 * removal goes through pruneExpired, which filters by the current clock, reloads the filter and
 * persists, so the flow, the filter and the store change together. Persisting and restoring do
 * nothing when the server URL or the user id is empty.
 */
package app.renlevo.android.model

import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Repository for temporal snoozes (time-limited exclusions).
 *
 * Holds the live list of active snoozes, persists them per server+user under
 * "renlevo.snoozes.&lt;host&gt;.&lt;userId&gt;", and keeps a [SnoozeFilter] in sync.
 */
class SnoozeRepository(
    private val serverUrl: String,
    private val userId: String,
    private val store: SnoozeKeyValueStore,
    private val filter: SnoozeFilter = SnoozeFilter(),
    private val clock: () -> Long = ::currentTimeMillis,
) {
    private val _entries = MutableStateFlow<List<SnoozeEntry>>(emptyList())
    val entries: StateFlow<List<SnoozeEntry>> = _entries.asStateFlow()

    init {
        val now = clock()
        val restored = restore()
        val active = restored.filter { it.isActive(now) }
        _entries.value = active
        filter.load(active)
        if (active.size != restored.size) persist()
    }

    fun matches(serverUrl: String, userId: String): Boolean =
        this.serverUrl == serverUrl && this.userId == userId

    /**
     * Entries can lapse between prunes, so expiry is checked again here before sorting nearest
     * expiry first.
     */
    fun getActiveEntries(): List<SnoozeEntry> {
        val now = clock()
        return _entries.value
            .filter { it.isActive(now) }
            .sortedWith(UntilMsComparator())
    }

    fun hasActive(scope: ExclusionScope, value: String): Boolean {
        val now = clock()
        return _entries.value.any {
            it.scope == scope.name && it.value == value && it.isActive(now)
        }
    }

    fun describe(entry: SnoozeEntry): String = SnoozeLabels.describe(entry, clock())

    fun addEntry(scope: ExclusionScope, value: String, label: String, subtitle: String? = null, days: Int = 30) {
        val now = clock()
        // Days are widened to Long before multiplying: 30 days is 2,592,000,000 ms, which is past
        // the Int maximum. An entry with the same id is replaced rather than duplicated.
        val entry = SnoozeEntry(scope.name, value, label, subtitle, now, now + days.toLong() * 86_400_000L)
        val kept = _entries.value.filter { it.id != entry.id }
        _entries.value = kept + entry
        pruneExpired()
    }

    /** Toggle a snooze. Returns true if the entry is now active. */
    fun toggle(scope: ExclusionScope, value: String, label: String, subtitle: String?): Boolean {
        return if (hasActive(scope, value)) {
            removeByScope(scope, value)
            false
        } else {
            addEntry(scope, value, label, subtitle)
            true
        }
    }

    fun removeById(id: String) {
        // Returning early leaves the flow and storage untouched when the id is absent.
        if (_entries.value.none { it.id == id }) return
        _entries.value = _entries.value.filter { it.id != id }
        pruneExpired()
    }

    fun removeByScope(scope: ExclusionScope, value: String) {
        // Builds the id from the lowercased scope name, a colon and the value, then removes by
        // that id.
        val lowerScope = scope.name.lowercase()
        removeById("$lowerScope:$value")
    }

    private fun pruneExpired() {
        val now = clock()
        val active = _entries.value.filter { it.isActive(now) }
        _entries.value = active
        filter.load(_entries.value)
        persist()
    }

    private fun persist() {
        if (serverUrl.isEmpty() || userId.isEmpty()) return
        val key = buildKey(serverUrl, userId)
        val entries = _entries.value
        // An empty list is written as null rather than as an empty JSON array.
        store.put(key, if (entries.isEmpty()) null else json.encodeToString(entriesSerializer, entries))
    }

    private fun restore(): List<SnoozeEntry> {
        if (serverUrl.isEmpty() || userId.isEmpty()) return emptyList()
        val raw = store.get(buildKey(serverUrl, userId)) ?: return emptyList()
        // Stored text that fails to decode is treated as having no snoozes.
        return runCatching { json.decodeFromString(entriesSerializer, raw) }.getOrDefault(emptyList())
    }

    // Sort nearest expiry first.
    private class UntilMsComparator : Comparator<SnoozeEntry> {
        override fun compare(a: SnoozeEntry, b: SnoozeEntry): Int = a.untilMs.compareTo(b.untilMs)
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private val entriesSerializer = ListSerializer(SnoozeEntry.serializer())

        private fun currentTimeMillis(): Long = System.currentTimeMillis()

        fun buildKey(serverUrl: String, userId: String): String {
            // Falls back to the whole URL when parsing throws or yields no host, so a bare
            // myserver gives the key renlevo.snoozes.myserver followed by the user id.
            val host = runCatching { URI(serverUrl).host }.getOrNull() ?: serverUrl
            return "renlevo.snoozes.$host.$userId"
        }
    }
}
