package app.renlevo.android.api

import app.renlevo.android.api.ServerSettings.SettingsStore
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Cross-server settings: which token/password auth mode to use per server,
 * what version each server reported, OpenSubsonic capability, and URL
 * aliases that collapse equivalent server URLs onto one canonical key.
 */
class ServerSettings(initialStore: SettingsStore = SettingsStore.NoOpSettingsStore) {
    /** Pluggable persistence for the settings map. */
    interface SettingsStore {
        fun load(): Map<String, String>
        fun save(map: Map<String, String>)

        /** No persistence: the cache lives only for the process. */
        object NoOpSettingsStore : SettingsStore {
            override fun load(): Map<String, String> = emptyMap()
            override fun save(map: Map<String, String>) {}
        }
    }

    /**
     * Lock order is storeLock then cacheLock (setStore, persist); nothing takes storeLock while
     * holding cacheLock, so the two cannot deadlock.
     */
    private val cacheLock = Any()
    private val aliases = HashMap<String, String>()
    private val storeLock = Any()

    @Volatile
    private var store: SettingsStore = initialStore
    /**
     * Null until first loaded; loadCache() fills it lazily from the current store.
     */
    private var cache: MutableMap<String, String>? = null
    private var activeServer: String? = null

    /**
     * Swaps the backing store and merges its data with the in-memory cache.
     * Entries already in the cache win; if there were any, the merged map is
     * written back to the new store.
     */
    fun setStore(store: SettingsStore) {
        // Serialize store writes and never persist inside cacheLock. A slow store can stall
        // setActiveServer() / isOpenSubsonicDisabled().
        synchronized(storeLock) {
            // Load before taking cacheLock. Keeps blocking storage IO out of the cache lock.
            val loaded = runCatching { store.load() }.getOrDefault(emptyMap())
            val snapshotToSave = synchronized(cacheLock) {
                val prior = cache ?: emptyMap<String, String>()
                this.store = store
                // On a duplicate key the right-hand map wins, so in-memory entries override what
                // the new store loaded.
                val merged = (loaded + prior).toMutableMap()
                cache = merged
                // An empty prior cache means the new store already holds everything, so nothing is
                // written back.
                if (prior.isNotEmpty()) merged.toMap() else null
            }
            // Save failures are swallowed; the merged map stays in memory either way.
            snapshotToSave?.let { runCatching { store.save(it) } }
        }
    }

    /** Caller must hold [cacheLock]. */
    private fun loadCache(): MutableMap<String, String> {
        cache?.let { return it }
        // A failed load becomes an empty map and is cached, so it is not retried until setStore().
        val loaded = runCatching { store.load() }.getOrDefault(emptyMap()).toMutableMap()
        cache = loaded
        return loaded
    }

    /** Registers equivalent URLs so they share persisted settings under [canonicalUrl]. */
    fun addAliases(urls: List<String?>, canonicalUrl: String) {
        val canonical = normalizeUrl(canonicalUrl) ?: return
        // Only cacheLock here: aliases live in memory and are never persisted.
        synchronized(cacheLock) {
            // Points the canonical URL at itself, which also overrides any earlier mapping of it
            // to another canonical.
            aliases[canonical] = canonical
            urls.forEach { u ->
                val normalized = u?.let { normalizeUrl(it) } ?: return@forEach
                // Null or unparseable entries are skipped; a URL aliased earlier is re-pointed to
                // the latest canonical.
                aliases[normalized] = canonical
            }
        }
    }

    /** Canonical `normalizedUrl|username` key, or null for an unusable URL. */
    private fun buildKey(url: String, username: String): String? {
        val normalized = normalizeUrl(url) ?: return null
        val canonical = aliases[normalized] ?: normalized
        // Auth keys start with the URL scheme, so they never collide with the `version|` and
        // `opensubsonic|` keys.
        return "$canonical|$username"
    }

    /**
     * Reads the stored auth mode; defaults to [CredentialType.TOKEN_SALT] so the
     * salt/token path is tried first for normal passwords.
     */
    fun getAuthMode(url: String, username: String): CredentialType = synchronized(cacheLock) {
        val key = buildKey(url, username)
        // Only the exact value "PASSWORD" switches modes; an unparseable URL also falls back to
        // token-salt.
        if (key != null && loadCache()[key] == "PASSWORD") CredentialType.PASSWORD else CredentialType.TOKEN_SALT
    }

    /**
     * Runs [mutate] on the cache under [cacheLock] and, when it reports a change,
     * saves a snapshot through the store outside that lock, serialized by [storeLock].
     */
    private inline fun persist(mutate: (MutableMap<String, String>) -> Boolean) {
        synchronized(storeLock) {
            val snapshotToSave = synchronized(cacheLock) {
                val cache = loadCache()
                // The store and a copy of the map are captured together under cacheLock, so the
                // save writes a consistent state even while later mutations change the cache.
                if (mutate(cache)) store to cache.toMap() else null
            }
            // A failed save is ignored; the change still holds in memory for this process.
            snapshotToSave?.let { (store, state) -> runCatching { store.save(state) } }
        }
    }

    fun markPasswordAuth(url: String, username: String) {
        // Nothing here switches a key back to token-salt once it is marked.
        persist { cache ->
            val key = buildKey(url, username) ?: return@persist false
            if (cache[key] == "PASSWORD") {
                false
            } else {
                cache[key] = "PASSWORD"
                true
            }
        }
    }

    fun getServerVersion(url: String): String? = synchronized(cacheLock) {
        val normalized = normalizeUrl(url) ?: return null
        val cache = loadCache()
        val canonical = aliases[normalized] ?: normalized
        cache["version|$canonical"]
    }

    fun setServerVersion(version: String, url: String) {
        persist { cache ->
            val normalized = normalizeUrl(url) ?: return@persist false
            val canonical = aliases[normalized] ?: normalized
            val key = "version|$canonical"
            if (cache[key] == version) {
                false
            } else {
                cache[key] = version
                true
            }
        }
    }

    /** Reports/sets OpenSubsonic capability. */
    fun getOpenSubsonic(url: String): Boolean? = synchronized(cacheLock) { cachedOpenSubsonic(url) }

    fun setOpenSubsonic(enabled: Boolean, url: String) {
        persist { cache ->
            val normalized = normalizeUrl(url) ?: return@persist false
            val canonical = aliases[normalized] ?: normalized
            val key = "opensubsonic|$canonical"
            val value = enabled.toString()
            if (cache[key] == value) {
                false
            } else {
                cache[key] = value
                true
            }
        }
    }

    private fun cachedOpenSubsonic(url: String): Boolean? {
        val normalized = normalizeUrl(url) ?: return null
        val cache = loadCache()
        val canonical = aliases[normalized] ?: normalized
        // A missing or unrecognised value means unknown, reported as null.
        return when (cache["opensubsonic|$canonical"]) {
            "true" -> true
            "false" -> false
            else -> null
        }
    }

    /**
     * Records the active server URL and registers [aliases] under it.
     */
    fun setActiveServer(url: String?, aliases: List<String>) {
        // Aliases are registered before the URL becomes active, so the first lookup already
        // resolves through them. A null URL clears the active server without touching aliases.
        if (url != null) addAliases(aliases, url)
        synchronized(cacheLock) { activeServer = url }
    }

    /** True when the active server reported no OpenSubsonic support. */
    fun isOpenSubsonicDisabled(): Boolean = synchronized(cacheLock) {
        // An unknown capability (null) counts as not disabled.
        activeServer?.let { cachedOpenSubsonic(it) == false } ?: false
    }

    companion object {
        /** When starred state last changed on this server, in epoch milliseconds. */
        @Volatile
        var touchedAtMs: Long = 0L
            private set

        /** Marks a starred-state change in flight. */
        fun touch() {
            touchedAtMs = System.currentTimeMillis()
        }

        /** Shared instance, backed by [SettingsStore.NoOpSettingsStore] until [setStore] is called. */
        val default: ServerSettings = ServerSettings()

        /**
         * Normalises a server URL to `scheme://host:port/path`: cuts the path at the
         * last `/rest/` segment, drops trailing slashes and a trailing `/rest`, and
         * leaves out credentials and query/fragment — the key under which settings are
         * stored and URLs aliased. An unparseable URL returns null.
         */
        fun normalizeUrl(url: String): String? {
            // Only http and https URLs parse; anything else returns null.
            val parsed = url.trim().toHttpUrlOrNull() ?: return null
            // Work on the encoded path: decoded path segments would turn a literal `%2F`
            // into a path-separating `/`. Encoded slashes therefore survive.
            var path = parsed.encodedPath
            // Example: `/music/rest/ping.view` is cut to `/music`.
            val restIndex = path.lastIndexOf("/rest/")
            if (restIndex >= 0) path = path.substring(0, restIndex)
            // Example: `/music//rest` becomes `/music/` after removeSuffix and `/music` after the
            // second trim. A root path `/` becomes empty.
            val trimmed = path
                .trimEnd('/')
                .removeSuffix("/rest")
                .trimEnd('/')
            // Port is folded in via HttpUrl.port (which already maps the scheme default to its well-known
            // port), so an explicit default cannot alias a different key. A non-default port is kept.
            val scheme = parsed.scheme
            val host = parsed.host.lowercase()
            return "$scheme://$host:${parsed.port}$trimmed"
        }
    }
}
