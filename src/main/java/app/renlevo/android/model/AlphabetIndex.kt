package app.renlevo.android.model

import kotlin.math.floor
import kotlin.math.min

/**
 * Pure helpers behind the library's fast-scroll rail.
 */
object AlphabetIndex {
    /** Rail order: A-Z. */
    val letters: List<String> = ('A'..'Z').map { it.toString() }

    /**
     * Letters are usable only when sorted by name, without artist images, and once the list end is reached.
     */
    fun isAllowed(sortsByName: Boolean, showArtistImages: Boolean, listEnd: Boolean): Boolean =
        sortsByName && !showArtistImages && listEnd

    /** Item under [pointerY] given the rail [railHeight] and its [letters] (default [letters]). */
    fun itemAt(pointerY: Double, railHeight: Double, letters: List<String> = this.letters): String? {
        // Returns null before the division below could use a zero step or index an empty list.
        if (railHeight <= 0.0 || letters.isEmpty()) return null
        val step = railHeight / letters.size
        // Clamping maps pointers above or below the rail to the first or last letter. With
        // railHeight 260 and 26 letters the step is 10: y 35 gives "D", y -5 gives "A".
        val i = floor(pointerY / step).toInt().coerceIn(0, letters.lastIndex)
        return letters[i]
    }

    /**
     * Rail font size: 80% of each letter's share of [railHeight], but never above
     * 10.5 × [fontSizeSp] nor above 12.
     */
    fun computeSpacing(railHeight: Float, fontSizeSp: Float, letterCount: Int = letters.size): Float {
        val maxText = min(10.5f * fontSizeSp, 12f)
        if (letterCount <= 0 || railHeight <= 0f) return maxText
        // With railHeight 260 over 26 letters, 0.8 × 10 gives 8, which wins whenever maxText
        // exceeds 8.
        return min(maxText, 0.8f * railHeight / letterCount)
    }

    /**
     * Index of the first section whose index letter (from [bucketOf]) is not "#" and sorts at or
     * after the first character of [query]. Returns `null` for an empty query or when no section
     * qualifies.
     */
    fun <T> findSectionIndex(query: String, sections: List<T>, bucketOf: (T) -> String?): Int? {
        val c = query.firstOrNull() ?: return null
        val i = sections.indexOfFirst { section ->
            val label = LetterSections.toIndexLetter(bucketOf(section).orEmpty())
            label != "#" && label.first() >= c
        }
        return i.takeIf { it >= 0 }
    }
}
