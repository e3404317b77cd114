package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * One credited artist: a name and, when known, the artist id.
 * Credits that carry only a name leave the id null.
 */
@Serializable
public data class ArtistCredit(val name: String, val id: String? = null) {
    public companion object {
        public const val JOINER: String = " • "

        /**
         * JOINER without its surrounding spaces.
         */
        public const val GLYPH: String = "•"

        /**
         * JOINER without its trailing space.
         */
        public const val TRAILING_JOINER: String = " •"
    }
}

/** The credited names in one line, joined by [ArtistCredit.JOINER]: "Ann • Bob". */
public fun joinArtistCredits(credits: List<ArtistCredit>): String = credits.joinToString(ArtistCredit.JOINER) { it.name }
