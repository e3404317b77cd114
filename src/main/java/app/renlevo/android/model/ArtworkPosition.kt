/*
 * Two artwork layouts, each with its own scale; COVER_FIRST (1.0) is the default.
 */
package app.renlevo.android.model

enum class ArtworkPosition(val artworkScale: Float) {
    COVER_FIRST(1.0f),
    TEXT_FIRST(0.58f);
    companion object {
        val default = COVER_FIRST
    }
}
