package app.renlevo.android.model.librarydoctor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A tag field that may hold damaged text. */
@Serializable
enum class DamagedTextField {
    /**
     * These serial names are the encoded form. Renaming a constant keeps decoding working, but
     * editing a SerialName does not.
     */
    @SerialName("album") ALBUM,
    @SerialName("albumArtist") ALBUM_ARTIST,
    @SerialName("title") TITLE,
    @SerialName("artist") ARTIST,
}
