package app.renlevo.desktop

import app.renlevo.android.model.PlayHistoryMixOutcome

/**
 * Remembers the most recently stored key/value pair and returns the value only when the key matches.
 */
internal class LastValueCache {
    /**
     * Holds one entry only: a put under another key evicts the previous pair, so alternating keys
     * always miss.
     */
    private var cached: Pair<String, PlayHistoryMixOutcome>? = null

    /**
     * Returns the cached value when [key] matches the one last stored; null otherwise.
     */
    @Synchronized
    internal fun get(key: String): PlayHistoryMixOutcome? =
        cached?.takeIf { it.first == key }?.second

    /**
     * Unconditionally stores [value] under [key], replacing any previous entry.
     */
    @Synchronized
    internal fun put(key: String, value: PlayHistoryMixOutcome) {
        cached = key to value
    }
}
