/*
 * Serializable home-screen pin referring to an album, artist or playlist by ID, with display text,
 * optional cover art and a row label.
 */
package app.renlevo.android.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomePin(
    val kind: Kind,
    @SerialName("itemID") val itemId: String,
    val name: String,
    val subtitle: String? = null,
    @SerialName("coverArtID") val coverArtId: String? = null,
    val row: String = "",
) {
    /** Kind-prefixed identity, e.g. `album:<itemId>`. */
    val id: String get() = "${kind.name.lowercase()}:$itemId"

    /**
     * Trims the row name, so " Favs " and "Favs" land in the same row; other fields are copied
     * unchanged.
     */
    fun inRow(row: String) = copy(row = row.trim())

    @Serializable
    enum class Kind {
        // Serial names match the lowercased kind used in id, e.g. ALBUM with itemId 42 gives
        // album:42.
        @SerialName("album") ALBUM,
        @SerialName("artist") ARTIST,
        @SerialName("playlist") PLAYLIST,
    }
}
