/*
 * Names the recommendation modes; SourceSelector treats AUTOMIX differently from the other two.
 */
package app.renlevo.android.model

enum class RecommendationMode {
    SIMILAR_ARTISTS,
    ARTIST_TAGS,
    AUTOMIX,
}
