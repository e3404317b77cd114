/*
 * Serializable quick-play entry: the JSON key targetID maps to targetId, and each Kind uses its
 * SerialName. id joins the raw kind and the target, e.g. "genre:42".
 */
package app.renlevo.android.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuickPlayExtra(
    val kind: Kind,
    @SerialName("targetID") val targetId: String,
    val name: String,
) {
    val id: String
        get() = "${kind.raw}:$targetId"

    @Serializable
    enum class Kind(val raw: String) {
        @SerialName("genre")
        GENRE("genre"),

        @SerialName("radioStation")
        RADIO_STATION("radioStation"),

        @SerialName("playlist")
        PLAYLIST("playlist"),

        @SerialName("artist")
        ARTIST("artist"),
    }
}
