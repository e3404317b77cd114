package app.renlevo.android.model

import java.text.Normalizer
import java.util.Locale

/**
 * Alphabet-indexed grouping for already sorted lists: sections are built by binning
 * consecutive items on the first letter of a key, for A–Z index navigation.
 */
object LetterSections {
    private val diacritics = Regex("\\p{Mn}+")

    /** Maps a sort key to its index letter: leading letter, diacritics stripped, else "#". */
    fun toIndexLetter(s: String): String {
        // NFD splits accented letters into a base letter plus combining marks, which the regex
        // strips, so "Émile" indexes under "E". Trimming keeps leading spaces from sending a key
        // to "#".
        val folded = Normalizer.normalize(s.trim(), Normalizer.Form.NFD)
            .replace(diacritics, "")
            .uppercase(Locale.ROOT)
        val first = folded.firstOrNull()
        // Only ASCII A–Z get their own letter. Digits, punctuation, non-Latin letters and empty
        // keys all fall into "#".
        return if (first in 'A'..'Z') first.toString() else "#"
    }

    /**
     * Groups an already-sorted list into consecutive letter sections. [key] yields the field
     * driving the index. Runs of equal index letters coalesce; preserves order.
     */
    fun <T> groupByLetter(list: List<T>, key: (T) -> String): List<LetterSection<T>> {
        val sections = ArrayList<LetterSection<T>>()
        var currentLetter: String? = null
        var bucket = ArrayList<T>()

        fun flush() {
            val l = currentLetter
            if (l != null && bucket.isNotEmpty()) {
                // The ordinal keeps ids unique even when the same letter forms two separate runs
                // in an unsorted list.
                sections.add(LetterSection(id = "letter-${sections.size}-$l", letter = l, items = bucket))
            }
        }

        for (item in list) {
            val letter = toIndexLetter(key(item))
            if (letter != currentLetter) {
                flush()
                currentLetter = letter
                // A fresh list is needed because the previous one now belongs to the emitted
                // section.
                bucket = ArrayList()
            }
            bucket.add(item)
        }
        // Emits the last run. An empty input yields no sections.
        flush()
        return sections
    }

    /** Id of the first non-"#" section whose letter is at or after [letter]'s first char. */
    fun <T> findSectionId(letter: String, sections: List<LetterSection<T>>): String? {
        val c = letter.firstOrNull() ?: return null
        return sections.firstOrNull { s ->
            val sc = s.letter.firstOrNull()
            // "#" sections are skipped, and chars compare by code. With sections A and D, "C"
            // finds D; "Z" past every section returns null.
            s.letter != "#" && sc != null && sc >= c
        }?.id
    }

    /**
     * Flat position of the section with id [id] when the sections are laid out as: a header
     * row for every labelled section (those whose letter is non-empty) PLUS every item.
     * Returns null if no such section. A section with an empty letter produces no header entry.
     */
    fun <T> findSectionPosition(id: String, sections: List<LetterSection<T>>): Int? {
        var pos = 0
        for (s in sections) {
            if (s.id == id) return pos
            // A header row exists iff the section is labelled (letter is non-empty).
            if (s.letter.isNotEmpty()) pos++
            pos += s.items.size
        }
        return null
    }
}
