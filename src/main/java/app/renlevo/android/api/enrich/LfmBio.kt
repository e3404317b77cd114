/*
 * Reads only a Last.fm biography's summary text, null when not sent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class LfmBio(val summary: String? = null)
