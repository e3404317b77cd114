package app.renlevo.android.model

/**
 * Holds one [SavedPlayQueueRepository] per key, each backed by a store from an injected factory.
 */
object RepositoryRegistry {
    @Volatile
    private var factory: ((String) -> QueueIdStore)? = null
    /**
     * Guarded only by the getRepository lock, since HashMap is not thread-safe.
     */
    private val repositories = HashMap<String, SavedPlayQueueRepository>()

    /**
     * Sets the factory used to create the store for each key.
     */
    fun setFactory(factory: (String) -> QueueIdStore) {
        // Only keys not yet created use the new factory. Cached repositories keep their stores.
        this.factory = factory
    }

    /**
     * Retrieves or creates the [SavedPlayQueueRepository] for the given key; null while no
     * factory is set.
     */
    @Synchronized
    fun getRepository(quality: String): SavedPlayQueueRepository? {
        repositories[quality]?.let { return it }
        // With no factory nothing is cached, so a call after setFactory still creates the
        // repository.
        val store = factory?.invoke(quality) ?: return null
        val repo = SavedPlayQueueRepository(store)
        repositories[quality] = repo
        return repo
    }
}
