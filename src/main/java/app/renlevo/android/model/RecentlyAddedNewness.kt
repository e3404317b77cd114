/*
 * Tracks which albums count as new per server and user. The newest parsed creation time becomes
 * the marker; albums created strictly after an earlier marker give the IDs to add, and the state
 * round-trips through JSON.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Local state used to derive "new album" indicators. The marker is the newest
 * `created` time observed, while the unopened ID list keeps the albums that
 * have not been opened yet.
 */
@Serializable
data class RecentlyAddedNewness(
    val marker: Long? = null,
    val unopened: List<String> = emptyList(),
) {
    companion object {
        const val UNOPENED_LIMIT = 200

        const val KEY_PREFIX = "renlevo.recentlyAddedNewness."

        /**
         * Lowercases the server ID and trims spaces and slashes from its ends, so " Srv/" with
         * "bob" gives "srv:bob"; a blank or missing part gives null.
         */
        fun combineKey(serverId: String?, username: String?): String? {
            val scope = serverId?.lowercase()?.trim { it == ' ' || it == '/' }.orEmpty()
            if (scope.isEmpty() || username.isNullOrBlank()) return null
            return "$scope:$username"
        }

        fun latestCreatedMillis(albums: List<Album>): Long? =
            albums.mapNotNull(::getCreatedMillis).maxOrNull()

        fun idsAddedSince(albums: List<Album>, since: Long?): List<String> =
            if (since == null) {
                emptyList()
            } else {
                // An album whose created time does not parse compares as Long.MIN_VALUE, so it is
                // never counted as added.
                albums.mapNotNull { album ->
                    album.id.takeIf { (getCreatedMillis(album) ?: Long.MIN_VALUE) > since }
                }
            }

        fun getCreatedMillis(album: Album): Long? = TimestampParser.parseTimestamp(album.created)

        fun toJson(value: RecentlyAddedNewness): String = json.encodeToString(serializer(), value)

        fun fromJson(value: String?): RecentlyAddedNewness {
            if (value == null) return RecentlyAddedNewness()
            // Malformed JSON yields the empty default state instead of throwing.
            return runCatching { json.decodeFromString(serializer(), value) }.getOrNull()
                ?: RecentlyAddedNewness()
        }

        private val json = Json { ignoreUnknownKeys = true }
    }
}
