/*
 * Decodes a list of LfmArtistRef entries; a missing artist field yields null.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class LfmSimilar(val artist: List<LfmArtistRef>? = null)
