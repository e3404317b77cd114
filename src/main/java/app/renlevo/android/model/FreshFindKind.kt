package app.renlevo.android.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kind of a fresh find; serialized with the same lowercase values as [raw].
 */
@Serializable
enum class FreshFindKind {
    @SerialName("track") TRACK,
    @SerialName("album") ALBUM;

    /**
     * Must match the serial names; every non-TRACK kind maps to "album".
     */
    val raw: String get() = if (this == TRACK) "track" else "album"
}
