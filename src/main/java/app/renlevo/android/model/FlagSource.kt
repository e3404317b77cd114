package app.renlevo.android.model

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The tracks whose lyrics were flagged as wrong, for one server ([id]) and account ([lrcId]),
 * kept as JSON in [store]. Flagging or removing a flag tells [LyricsCacheHolder.callback].
 */
class FlagSource(private val id: String, private val lrcId: String, private val store: KeyValueStore2) {
    private val key = "renlevo.lyricsFlags.$id.$lrcId"
    private val migratedKey = "$key.migrated"

    @Volatile
    var flags: List<LyricsFlag> = load()
        private set

    /** Whether the flags kept only on this device were handed to the server once. */
    var migrated: Boolean
        get() = store.getValue(migratedKey) == "true"
        set(value) = store.setValue(migratedKey, value.toString())

    val size: Int get() = flags.size

    fun matches(id: String, lrcId: String): Boolean = this.id == id && this.lrcId == lrcId

    fun all(): List<LyricsFlag> = flags

    fun isFlagged(trackId: String): Boolean = flags.any { it.trackId == trackId }

    fun flag(track: Track) {
        synchronized(this) {
            if (isFlagged(track.id)) return
            apply(flags + LyricsFlag(track.id, track.title, track.artist.orEmpty(), track.album, System.currentTimeMillis()))
        }
        LyricsCacheHolder.callback?.onResult(track.id, true, this)
    }

    fun remove(trackId: String) {
        synchronized(this) {
            if (!isFlagged(trackId)) return
            apply(flags.filterNot { it.trackId == trackId })
        }
        LyricsCacheHolder.callback?.onResult(trackId, false, this)
    }

    /** Replaces the flags, stores them and tells the listeners. */
    fun apply(next: List<LyricsFlag>) {
        synchronized(this) {
            flags = next
            store.setValue(key, json.encodeToString(serializer, next))
        }
        notifyChanged()
    }

    private fun load(): List<LyricsFlag> = store.getValue(key)
        ?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }
        .orEmpty()

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private val serializer = ListSerializer(LyricsFlag.serializer())
        private val listeners = CopyOnWriteArrayList<() -> Unit>()

        fun registerChangeListener(listener: () -> Unit) {
            listeners += listener
        }

        fun notifyChanged() = listeners.forEach { it() }

        /** A track can be flagged when it has a server id. */
        fun isFlaggable(track: Track): Boolean = track.id.isNotBlank()
    }
}
