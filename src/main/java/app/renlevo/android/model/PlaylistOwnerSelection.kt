package app.renlevo.android.model

import java.net.URI

/**
 * Which slice of the playlist list the Owner picker currently shows, for one server:
 * your own playlists, the full list, or the playlists of one named other owner.
 */
sealed interface PlaylistOwnerSelection {
    // Everything your account can reach
    data object AllSelection : PlaylistOwnerSelection {
        override fun toString(): String = "All"
    }

    // Your own playlists
    data object MineSelection : PlaylistOwnerSelection {
        override fun toString(): String = "Mine"
    }

    /** The playlists of one other owner. */
    data class OwnerSelection(val name: String) : PlaylistOwnerSelection {
        override fun toString(): String = "Owner(name=$name)"
    }

    /** Store form: "all", "mine", or "owner:<name>". */
    fun toKey(): String = when (this) {
        is AllSelection -> "all"
        is MineSelection -> "mine"
        is OwnerSelection -> "owner:$name"
    }

    companion object {
        /**
         * Parses the store form; unknown/empty yields null so callers fall back to All.
         */
        fun parse(key: String?): PlaylistOwnerSelection? = when {
            key == null -> null
            key == "all" -> AllSelection
            key == "mine" -> MineSelection
            // "owner:" with nothing after it yields null and so falls back to All. Later colons
            // stay in the name, e.g. "owner:a:b" gives "a:b".
            key.startsWith("owner:") -> key.removePrefix("owner:").takeIf { it.isNotEmpty() }?.let { OwnerSelection(it) }
            else -> null
        }

        /** Reads the persisted selection for a server/user; absent or corrupt entries fall back to All. */
        fun resolve(ownerMap: Map<String, String>, baseURL: String?, username: String?): PlaylistOwnerSelection {
            val key = cacheKey(baseURL, username) ?: return AllSelection
            return parse(ownerMap[key]) ?: AllSelection
        }

        /**
         * Store key for this account: one setting per server+account, not global.
         * Keyed by the URL host (the whole URL when no host can be read) and the
         * username, so two accounts on the same server keep separate filters.
         */
        fun cacheKey(baseURL: String?, username: String?): String? {
            val url = baseURL?.trim().orEmpty()
            val name = username?.trim().orEmpty()
            // A blank URL or username gives no key, and resolve then returns All.
            if (url.isEmpty() || name.isEmpty()) return null
            // A malformed URL throws inside runCatching. A URL without a scheme has no host. Both
            // cases use the trimmed URL. The port and path are dropped, so two ports on one host
            // share a key.
            val host = runCatching { URI(url).host }.getOrNull()?.takeIf { it.isNotEmpty() } ?: url
            // For example "renlevo.playlistOwnerFilter.music.example.user".
            return "renlevo.playlistOwnerFilter.$host.$name"
        }
    }
}
