package app.renlevo.android.api.librarydoctor

/** A string key-value store. */
interface KeyValueStore {
    fun getValue(key: String): String?            // null = absent
    fun setValue(key: String, value: String?)  // null = remove
}
