package app.renlevo.android.model

/**
 * Process-global source of the client identifier sent in the
 * `X-ND-Client-Unique-Id` header. The identifier is computed once from the
 * registered provider and cached until a new provider is set.
 */
object ClientIdProvider {
    @Volatile private var provider: (() -> String)? = null
    @Volatile private var cachedId: String? = null

    fun setProvider(block: () -> String) {
        synchronized(this) {
            provider = block
            // Clearing the cache forces the next read to call the new provider.
            cachedId = null
        }
    }

    fun getClientId(): String? {
        // Fast path without locking once an id is cached.
        cachedId?.let { return it }
        val block = provider ?: return null
        // A throwing provider or an empty id yields null and is not cached, so the next call
        // retries.
        val id = runCatching { block() }.getOrNull()?.takeIf { it.isNotEmpty() } ?: return null
        return synchronized(this) {
            // If two threads compute at once, the first stored id wins and both return it.
            cachedId ?: id.also { if (provider === block) cachedId = it }
        }
    }

    fun getHeaders(): Map<String, String> =
        getClientId()?.let { mapOf("X-ND-Client-Unique-Id" to it) } ?: emptyMap()
}
