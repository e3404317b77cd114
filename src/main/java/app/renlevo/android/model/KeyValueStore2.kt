package app.renlevo.android.model

/** Key-value storage used by [FlagSource]. */
interface KeyValueStore2 {
    /**
     * The nullable return lets callers tell an absent value apart from any stored string.
     */
    fun getValue(key: String): String?
    fun setValue(key: String, value: String)
}
