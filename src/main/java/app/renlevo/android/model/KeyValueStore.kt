package app.renlevo.android.model

// String key-value storage; a null value clears the key.
interface KeyValueStore {
    /**
     * Returns null when the key is absent or was cleared.
     */
    fun getValue(key: String): String?
    fun putValue(key: String, value: String?)
}
