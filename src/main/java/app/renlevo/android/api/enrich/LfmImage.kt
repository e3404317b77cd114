package app.renlevo.android.api.enrich

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One image of a Last.fm item; the URL sits under `#text`, and is blank when there is none. */
@Serializable
data class LfmImage(@SerialName("#text") val text: String? = null, val size: String? = null)
