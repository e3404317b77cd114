/*
 * Turns albums, artists and playlists into HomePin values, edits and groups lists of them by their
 * row string, and stores them as JSON under a key built from a server host and user name. Each
 * edit returns a new list, and the empty row string marks pins with no row.
 */
package app.renlevo.android.model

import java.net.URI
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object HomePinUtils {

    /**
     * Unknown keys are ignored so stored JSON carrying extra fields still decodes; with
     * explicitNulls off, null properties are left out when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    private val pinsSerializer = ListSerializer(HomePin.serializer())

    fun pinKey(serverUrl: String?, username: String?): String? {
        val host = serverUrl.orEmpty().trim()
        val user = username.orEmpty().trim()
        if (host.isEmpty() || user.isEmpty()) return null
        val normalizedHost = runCatching { URI(host).host }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: host
        return "renlevo.homePins.$normalizedHost.$user"
    }

    fun albumToPin(album: Album): HomePin =
        HomePin(
            kind = HomePin.Kind.ALBUM,
            itemId = album.id,
            name = album.name,
            subtitle = album.artist,
            coverArtId = album.coverArtId,
        )

    fun artistToPin(artist: Artist): HomePin =
        HomePin(
            kind = HomePin.Kind.ARTIST,
            itemId = artist.id,
            name = artist.name,
            coverArtId = artist.coverArtId ?: artist.id,
        )

    fun playlistToPin(playlist: Playlist): HomePin =
        HomePin(
            kind = HomePin.Kind.PLAYLIST,
            itemId = playlist.id,
            name = playlist.name,
            coverArtId = playlist.coverArtId ?: playlist.id,
        )

    fun findPin(pins: List<HomePin>, kind: HomePin.Kind, itemId: String): HomePin? =
        pins.firstOrNull { it.kind == kind && it.itemId == itemId }

    /**
     * Any pin with the same id is dropped and the new one appended at the end, so its position in
     * the list changes.
     */
    fun replacePin(pins: List<HomePin>, pin: HomePin): List<HomePin> =
        pins.filterNot { it.id == pin.id } + pin.inRow(pin.row)

    fun removePin(pins: List<HomePin>, kind: HomePin.Kind, itemId: String): List<HomePin> =
        pins.filterNot { it.kind == kind && it.itemId == itemId }

    /**
     * The empty row goes first if any pin has it, then named rows in first-seen order: rows b, "",
     * a, b give "", b, a.
     */
    fun distinctRows(pins: List<HomePin>): List<String> {
        val named = pins.map { it.row }
            .distinct()
            .filter { it.isNotEmpty() }
        val hasUnassigned = pins.any { it.row.isEmpty() }
        return if (hasUnassigned) listOf("") + named else named
    }

    fun nonBlankRows(pins: List<HomePin>): List<String> =
        distinctRows(pins).filter { it.isNotEmpty() }

    fun pinsInRow(pins: List<HomePin>, row: String): List<HomePin> =
        pins.filter { it.row == row }

    fun isNotBlank(row: String): Boolean = row.isNotBlank()

    fun encodePins(pins: List<HomePin>): String = json.encodeToString(pinsSerializer, pins)

    fun decodePins(raw: String?): List<HomePin> {
        if (raw == null) return emptyList()
        // Malformed JSON also yields an empty list, so stored pins that fail to decode read as
        // none.
        return runCatching { json.decodeFromString(pinsSerializer, raw) }.getOrDefault(emptyList())
    }
}
