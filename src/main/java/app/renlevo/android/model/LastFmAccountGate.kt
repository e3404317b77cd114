package app.renlevo.android.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Compares the current Navidrome account against the last one persisted in an
 * [AccountStore] to decide whether Last.Fm handling may go ahead.
 */
object LastFmAccountGate {

    /** A Navidrome account: server URL and username. */
    @Serializable
    data class Account(val url: String, val username: String) {
        /** URL lowercased, with spaces and slashes trimmed from both ends. */
        internal val normalizedUrl: String
            get() = url.lowercase().trim(' ', '/')
    }

    /** Persistence for the serialized last-seen Navidrome account. */
    interface AccountStore {
        var storedAccount: String?
    }

    private val json = Json {
        // Lets stored JSON that carries extra fields still decode instead of counting as a change.
        ignoreUnknownKeys = true
    }

    /**
     * Runs [isAccountChanged] only when [lastFmPresent] is true; otherwise
     * returns true.
     */
    fun isChangedIfEnabled(
        lastFmPresent: Boolean,
        current: Account?,
        store: AccountStore,
    ): Boolean = if (!lastFmPresent) true else isAccountChanged(current, store)

    /**
     * Compares [current] against the persisted account. Returns true when no
     * [current] account is known, or when nothing is stored yet (in which case
     * [current] is stored as the baseline); otherwise returns [differs].
     */
    fun isAccountChanged(current: Account?, store: AccountStore): Boolean {
        // A null current account leaves the store untouched.
        val c = current ?: return true
        val stored = loadAccount(store)
        // The first call saves a baseline and reports a change; a repeat with the same account
        // then returns false.
        if (stored == null) {
            saveAccount(c, store)
            return true
        }
        return differs(stored, c)
    }

    /**
     * Returns true when either account is missing, when the normalized URLs
     * differ, or when the usernames differ.
     */
    fun differs(stored: Account?, current: Account?): Boolean {
        if (stored == null || current == null) return true
        return stored.normalizedUrl != current.normalizedUrl
                || stored.username != current.username
    }

    /** Reads the persisted account; returns null if absent, unreadable or malformed. */
    fun loadAccount(store: AccountStore): Account? {
        // A throwing store read is treated like an empty one, so isAccountChanged then overwrites
        // it with the current account and reports a change.
        val raw = runCatching { store.storedAccount }.getOrNull() ?: return null
        // Undecodable JSON also gives null, with the same overwrite-and-report-change effect.
        return runCatching { json.decodeFromString(Account.serializer(), raw) }.getOrNull()
    }

    /** Persists [account], or clears the stored value when it is null. */
    fun saveAccount(account: Account?, store: AccountStore) {
        store.storedAccount = account?.let { json.encodeToString(Account.serializer(), it) }
    }

    /** Builds an [Account] from a Navidrome server config, or `null` if absent. */
    fun fromServerConfig(config: ServerConfig?): Account? =
        config?.let { Account(it.baseUrl, it.username) }
}
