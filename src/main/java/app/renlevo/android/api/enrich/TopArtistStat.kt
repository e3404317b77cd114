package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

/** An artist's name with its listen count. */
@Serializable
internal data class TopArtistStat(
    val artist_name: String? = null,
    val listen_count: Long? = null
)
