package app.renlevo.android.model

/**
 * Content rating of a track. Only a positive EXPLICIT rating adds the explicit marker; tracks
 * with a clean or unknown rating render unchanged.
 */
enum class ContentRating {
    EXPLICIT,
    CLEAN,
    UNKNOWN,
    ;

    /**
     * Only EXPLICIT counts. UNKNOWN renders like CLEAN, with no marker.
     */
    val isExplicit: Boolean get() = this == EXPLICIT

    /**
     * parse trims and lowercases, so " Explicit " maps to EXPLICIT. An empty or null text skips
     * the marker even when the rating is explicit.
     */
    companion object {
        /** Parse a content-rating value ("explicit" | "clean", nullable). Unrecognised/missing
         *  values become [UNKNOWN]. */
        fun parse(raw: String?): ContentRating = when (raw?.trim()?.lowercase()) {
            "explicit" -> EXPLICIT
            "clean"    -> CLEAN
            else       -> UNKNOWN
        }

        /**
         * Inline Explicit marker for flat-string meta lines. Appends the marker glyph when the
         * rating is explicit; a null/empty string passes through without a dangling badge.
         */
        fun withExplicitMarker(text: String?, rating: ContentRating): String? =
            if (text.isNullOrEmpty()) text
            else if (rating.isExplicit) "$text \uD83C\uDD34" else text
    }
}
