package app.renlevo.android.model

import java.text.BreakIterator
import java.util.Locale

/** Release-type token classification. */
object ReleaseTypes {

    /** Known release-type tokens that must never be treated as playable audio formats. */
    private val releaseTypes = setOf(
        "album", "single", "ep", "broadcast", "other", "compilation",
        "soundtrack", "spokenword", "interview", "audiobook", "audio drama",
        "live", "remix", "dj-mix", "mixtape/street", "demo", "field recording"
    )

    /** Audio format tokens, excluded rather than treated as a section. */
    private val audioFormats = setOf(
        "aac", "mp3", "flac", "alac", "opus", "ogg", "vorbis",
        "m4a", "mp4", "wav", "aiff", "wma", "ape", "wv", "dsf", "dff"
    )

    /**
     * True for values that are audio formats or single stray characters, not
     * release types.
     */
    fun isPlayableType(value: String): Boolean {
        // The real tokens always win, including "broadcast" or "other".
        if (value in releaseTypes) return false
        // A single stray character is junk, not a type.
        if (isSingleCharacter(value)) return true
        // Known audio formats are not release types either.
        if (value in audioFormats) return true
        // Anything else is kept as a release type.
        return false
    }

    /**
     * Filters reported types down to release types. When every token is a
     * single character, the tokens are joined and kept if they spell a known
     * release type.
     */
    fun filterTypes(raw: List<String>): List<String> {
        // This needs two or more tokens. A lone single character is dropped as junk by the filter
        // below.
        val allSingleChars = raw.size > 1 && raw.all { isSingleCharacter(it) }
        if (allSingleChars) {
            val combined = raw.joinToString("")
            // For example, ["e", "p"] joins to "ep" and is kept as one type. If the joined string
            // is unknown, each character is dropped instead.
            if (combined in releaseTypes) return listOf(combined)
        }
        // Unknown tokens survive this filter. Only audio formats and single characters are
        // removed.
        return raw.filter { !isPlayableType(it) }
    }

    /** True when the value is exactly one visible character (surrogate pairs and combining marks count as one). */
    fun isSingleCharacter(value: String): Boolean {
        if (value.isEmpty()) return false
        // A character break iterator counts a grapheme cluster as one character, unlike
        // String.length.
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(value)
        iterator.first()
        // The value is one character when the first boundary after the start is the end of the
        // string.
        return iterator.next() == value.length
    }
}
