package app.renlevo.android.model

/** Key-value persistence used by WishlistStore. */
interface WishlistKeyValueStore {
    /**
     * Null means nothing is stored; WishlistStore then starts empty.
     */
    fun get(key: String): String?
    fun put(key: String, value: String)
}
