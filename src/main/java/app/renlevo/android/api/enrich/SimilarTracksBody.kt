/*
 * Wraps the similar tracks; a missing track key decodes as empty.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class SimilarTracksBody(val track: List<SimilarTrackDto> = emptyList())
