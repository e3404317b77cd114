package app.renlevo.android.model

import kotlinx.serialization.json.Json

/**
 * Holds the play counter and the active playlist mix for one server; the mix is
 * persisted as a single JSON string.
 *
 * Persistence is injected as a string [load]/[onSave] callback pair so this model stays
 * free of Android/DataStore dependencies.
 */
class MixStore(
    load: () -> String?,
    private val onSave: (String?) -> Unit,
) {
    private val counter = TrackCounter()
    /**
     * A missing or corrupt stored string decodes to null, so a bad save starts with no mix instead
     * of throwing here.
     */
    private var mix: PlaylistMix? = decode(load())

    fun getStore(): TrackCounter = counter

    /** The active mix if it has removals for [playlistTracks], else `null`. */
    fun mixWithRemovals(playlistTracks: List<Track>, recentPlayWindow: Int): PlaylistMix? {
        val mix = this.mix ?: return null
        return if (mix.removals(playlistTracks, recentPlayWindow, counter).isNotEmpty()) mix else null
    }

    /** Replace the active mix and persist it. */
    fun setMix(mix: PlaylistMix?) {
        this.mix = mix
        // Clearing the mix passes null to onSave rather than an encoded string.
        onSave(mix?.let { encode(it) })
    }

    fun addTracks(list: List<Track>) {
        counter.countTracks(list)
    }

    fun clearStore() {
        counter.clear()
    }

    // ---- Tracks change ----

    /**
     * The playlist's tracks just loaded. When the track ids of [from] and [to] differ,
     * the counter is cleared and the active mix is dropped.
     */
    fun updateTracks(from: List<Track>, to: List<Track>) {
        // The comparison is order-sensitive, so the same ids in a new order also count as a
        // change.
        val contentsChanged = from.map { it.id } != to.map { it.id }
        if (contentsChanged) {
            counter.clear()
            // The check keeps onSave from firing when there is no mix to drop.
            if (mix != null) setMix(null)
        }
    }

    // ---- Release tracks ----
    /**
     * Clears the counter and drops the active mix unless it still holds [tracks].
     */
    fun releaseTracks(tracks: List<Track>) {
        // The counter is cleared even when there is no mix.
        counter.clear()
        val mix = this.mix ?: return
        if (!mix.isHeld(tracks)) {
            setMix(null)
        }
    }

    /**
     * Returns the active mix's removals for [tracks] (empty without a mix) and drops the mix.
     */
    fun takeRemovals(tracks: List<Track>, recentPlayWindow: Int): List<Int> {
        // Removals are read against the current counter before the mix is dropped. The counter
        // itself is left as is.
        val removals = mix?.removals(tracks, recentPlayWindow, counter) ?: emptyList()
        // This persists null even when no mix was set.
        setMix(null)
        return removals
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Serialize a mix to the persisted string form. */
        fun encode(mix: PlaylistMix): String = json.encodeToString(PlaylistMix.serializer(), mix)

        /** Deserialize a persisted mix, or `null` if absent/corrupt. */
        fun decode(raw: String?): PlaylistMix? =
            if (raw == null) null
            else runCatching { json.decodeFromString(PlaylistMix.serializer(), raw) }.getOrNull()
    }
}
