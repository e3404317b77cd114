package app.renlevo.android.model

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Deep-link actions and settings-link parsing.
 *
 * Canonical action URLs:
 * - renlevo://play/artist?name=<urlencoded-name>[&shuffle=1]
 * - renlevo://play/playlist?name=<urlencoded-name>[&shuffle=1]
 * - renlevo://search?q=<urlencoded-query>
 * - renlevo://favorite/toggle
 * - renlevo://offline-mode?enabled=on|off
 */
sealed interface DeepLinkAction {
    val type: String

    fun toUrl(): String

    data class OpenSettingsLink(val link: String) : DeepLinkAction {
        override val type: String = "settings-link"

        /**
         * Returns the stored link as given; parse stores it already trimmed.
         */
        override fun toUrl(): String = link
    }

    data class PlayArtist(
        val name: String,
        val shuffle: Boolean,
    ) : DeepLinkAction {
        override val type: String = "play-artist"

        override fun toUrl(): String {
            val encodedName = encodeValue(name)
            return "renlevo://play/artist?name=$encodedName${shuffleSuffix(shuffle)}"
        }
    }

    data class PlayPlaylist(
        val name: String,
        val shuffle: Boolean,
    ) : DeepLinkAction {
        override val type: String = "play-playlist"

        override fun toUrl(): String {
            val encodedName = encodeValue(name)
            return "renlevo://play/playlist?name=$encodedName${shuffleSuffix(shuffle)}"
        }
    }

    data class Search(val query: String) : DeepLinkAction {
        override val type: String = "search"

        override fun toUrl(): String {
            val encodedQuery = encodeValue(query)
            return "renlevo://search?q=$encodedQuery"
        }
    }

    data object ToggleFavorite : DeepLinkAction {
        override val type: String = "toggle-favorite"

        override fun toUrl(): String {
            return "renlevo://favorite/toggle"
        }
    }

    data class SetOfflineMode(val enabled: Boolean) : DeepLinkAction {
        override val type: String = "set-offline-mode"

        override fun toUrl(): String {
            val value = if (enabled) "on" else "off"
            return "renlevo://offline-mode?enabled=$value"
        }
    }

    companion object {
        fun parse(input: String): DeepLinkAction? {
            // Checked before the scheme test, so settings links need not use the renlevo scheme.
            // Only this branch trims the input.
            if (SettingsLinkCodec.isSettingsLink(input)) {
                return OpenSettingsLink(input.trim())
            }

            val prefix = "renlevo://"
            if (!input.startsWith(prefix, ignoreCase = true)) {
                return null
            }

            val payload = input.substring(prefix.length)
            val path = payload
                .substringBefore('?')
                .trimEnd('/')
            // Input with no '?' yields an empty query and therefore an empty parameter map.
            val query = payload.substringAfter('?', "")
            val params = parseQuery(query)
            // Only "1" or "true" in any letter case enable shuffle; a missing or other value means
            // false.
            val shuffle = params["shuffle"] == "1" || params["shuffle"].equals("true", ignoreCase = true)

            return when (path.lowercase()) {
                "play/artist" -> {
                    // A missing or blank name rejects the whole link instead of falling back to
                    // another action.
                    val name = params["name"]
                        ?.takeIf { it.isNotBlank() }
                        ?: return null
                    PlayArtist(name = name.trim(), shuffle = shuffle)
                }

                "play/playlist" -> {
                    val name = params["name"]
                        ?.takeIf { it.isNotBlank() }
                        ?: return null
                    PlayPlaylist(name = name.trim(), shuffle = shuffle)
                }

                "search" -> {
                    val query = params["q"]
                        ?.takeIf { it.isNotBlank() }
                        ?: return null
                    Search(query = query.trim())
                }

                "favorite/toggle" -> ToggleFavorite

                "offline-mode" -> {
                    // Whatever BooleanParser cannot interpret, including a missing parameter,
                    // makes parse return null.
                    val enabled = BooleanParser.parseBoolean(params["enabled"]) ?: return null
                    SetOfflineMode(enabled = enabled)
                }

                else -> null
            }
        }

        /**
         * A duplicate key keeps its last value, since associate overwrites earlier entries. An
         * entry with no '=' maps its key to an empty string, and empty segments from "&&" are
         * dropped.
         */
        private fun parseQuery(query: String): Map<String, String> {
            return query
                .split('&')
                .filter { it.isNotEmpty() }
                .associate { entry ->
                    val key = entry.substringBefore('=')
                    val value = entry.substringAfter('=', "")
                    decodeValue(key) to decodeValue(value)
                }
        }

        private fun encodeValue(value: String): String {
            // URLEncoder uses form encoding, so a space becomes '+' and URLDecoder turns it back
            // into a space.
            return URLEncoder.encode(value, Charsets.UTF_8)
        }

        private fun decodeValue(value: String): String {
            // A malformed percent escape makes URLDecoder throw, and the raw text is then kept so
            // one bad parameter does not abort parsing.
            return runCatching {
                URLDecoder.decode(value, Charsets.UTF_8)
            }.getOrElse { value }
        }

        /**
         * When shuffle is false the parameter is omitted, which parse reads back as false.
         */
        private fun shuffleSuffix(shuffle: Boolean): String = if (shuffle) "&shuffle=1" else ""
    }
}
