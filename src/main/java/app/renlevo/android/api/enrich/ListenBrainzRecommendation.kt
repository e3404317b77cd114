/*
 * Holds an artist name with a track name that defaults to null.
 */
package app.renlevo.android.api.enrich

data class ListenBrainzRecommendation(
    val artistName: String,
    val trackName: String? = null,
)
