package app.renlevo.android.model

/** String key-value storage handed to [SnoozeRepository]. */
interface SnoozeKeyValueStore {
    /**
     * Implementations may return null, and callers must handle it.
     */
    operator fun get(key: String): String?

    operator fun set(key: String, value: String) = put(key, value)

    /** Stores [value] under [key]; null clears the key. */
    fun put(key: String, value: String?)
}
