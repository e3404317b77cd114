package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class MetadataCorrections(val byId: Map<String, MetadataCorrection> = emptyMap()) {
    /**
     * Tracks with no correction for their id come back unchanged.
     */
    fun applyTo(track: Track): Track = byId[track.id]?.applyTo(track) ?: track

    fun applyTo(tracks: List<Track>): List<Track> = tracks.map(::applyTo)

    /** An empty correction removes the entry for its id instead of storing it. */
    fun with(correction: MetadataCorrection): MetadataCorrections =
        if (correction.isEmpty) copy(byId = byId - correction.id) else copy(byId = byId + (correction.id to correction))

    /**
     * Removing an id with no entry returns an equal copy.
     */
    fun without(id: String): MetadataCorrections = copy(byId = byId - id)
}
