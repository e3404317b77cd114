package app.renlevo.android.model.offline

/** Maps a key to a stable, filesystem-safe store filename. */
object StoreFileNamer {
    /**
     * Depends only on the key's hash. The hex has no leading zeros, so name length varies.
     */
    fun storeFileName(key: String): String = "library-${Fnv1aHasher.hexDigest(key)}.store"
}
