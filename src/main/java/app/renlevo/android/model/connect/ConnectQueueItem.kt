/*
 * Holds one queue entry and converts it to and from a JSON object. fromJson needs a JSON object
 * with "id" and "title" and reads every other field as optional; toJson writes the same keys back.
 * The JSON keys spell the id fields as "albumID", "artistID" and "coverArtID", while the
 * properties use "Id". Parsing does not check the id rules; isValid applies them separately, so a
 * parsed item can still be invalid.
 */
package app.renlevo.android.model.connect

import app.renlevo.android.model.json.JsonCodec
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A queue item as represented in Connect JSON.
 */
data class ConnectQueueItem(
    val id: String,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    val albumId: String? = null,
    val artistId: String? = null,
    val coverArtId: String? = null,
    val durationMs: Int? = null,
    val addedBy: String? = null,
) {
    /** Whether this item has a valid id (non-empty, ≤256 bytes, no controls). */
    val isValid: Boolean get() = isValidId(id)

    companion object {
        /** Build a ConnectQueueItem from a JsonElement. */
        fun fromJson(obj: JsonElement): ConnectQueueItem {
            // An array, primitive or JSON null is rejected with the generic malformed error, which
            // carries no text from the input.
            val map = obj as? JsonObject ?: throw ErrorFactory.malformed()
            // If JsonFields gives null for "id" or "title", parsing stops with the same malformed
            // error; a missing optional field just stays null.
            return ConnectQueueItem(
                id = JsonFields.getString(map, "id") ?: throw ErrorFactory.malformed(),
                title = JsonFields.getString(map, "title") ?: throw ErrorFactory.malformed(),
                artist = JsonFields.getString(map, "artist"),
                album = JsonFields.getString(map, "album"),
                albumId = JsonFields.getString(map, "albumID"),
                artistId = JsonFields.getString(map, "artistID"),
                coverArtId = JsonFields.getString(map, "coverArtID"),
                durationMs = JsonFields.getInt(map, "durationMs"),
                addedBy = JsonFields.getString(map, "addedBy"),
            )
        }

        /** Validate an id: non-empty, ≤256 bytes, no control characters. */
        fun isValidId(id: String): Boolean =
            id.isNotEmpty() &&
                id.toByteArray(Charsets.UTF_8).size <= 256 &&
                !JsonCodec.containsControlCharacters(id)
    }

    /** Produce a JsonObject for this item, omitting null optional fields. */
    fun toJson(): JsonObject {
        // A sorted map makes the keys iterate alphabetically, so equal items always serialize with
        // the same key order.
        val map = sortedMapOf<String, JsonElement>()
        map["id"] = JsonPrimitive(id)
        map["title"] = JsonPrimitive(title)
        artist?.let { map["artist"] = JsonPrimitive(it) }
        album?.let { map["album"] = JsonPrimitive(it) }
        albumId?.let { map["albumID"] = JsonPrimitive(it) }
        artistId?.let { map["artistID"] = JsonPrimitive(it) }
        coverArtId?.let { map["coverArtID"] = JsonPrimitive(it) }
        // The duration is written as a JSON number, not as a string.
        durationMs?.let { map["durationMs"] = JsonPrimitive(it) }
        addedBy?.let { map["addedBy"] = JsonPrimitive(it) }
        return JsonObject(map)
    }
}
