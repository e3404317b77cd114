package app.renlevo.android.api.enrich

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A Last.fm field given as an object whose value sits under `#text`. */
@Serializable
internal data class LfmText(@SerialName("#text") val text: String? = null)
