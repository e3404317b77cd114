package app.renlevo.android.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Source of a fresh find, serialized as `listenBrainz` and `lastFm` respectively.
 */
@Serializable
enum class FreshFindOrigin {
    /**
     * Serialized output uses these names; changing them stops earlier output from decoding.
     */
    @SerialName("listenBrainz")
    LISTEN_BRAINZ,

    @SerialName("lastFm")
    LAST_FM
}
