package app.renlevo.android.model

/** The look of artist, album and Now Playing pages: the plain background or the cover's colour. */
enum class ArtworkLook(val label: String) {
    CLASSIC("Classic"),
    ARTWORK_COLOUR("Artwork Color");

    companion object {
        /**
         * The saved look [raw] (a name) tints the background behind a [CoverShape.SQUARED] cover;
         * a [CoverShape.FILLED] cover leaves no background to tint.
         */
        fun isApplicable(shape: CoverShape, raw: String?): Boolean =
            raw == ARTWORK_COLOUR.name && shape == CoverShape.SQUARED

        /** The look that shows for [shape] with the saved look [raw]: the cover's colour only where [isApplicable]. */
        fun fromShape(shape: CoverShape, raw: String?): ArtworkLook = if (isApplicable(shape, raw)) ARTWORK_COLOUR else CLASSIC

        /** A tint strength held to 0 (none) … 1 (full). */
        fun clampTint(strength: Double): Double = strength.coerceIn(0.0, 1.0)
    }
}
