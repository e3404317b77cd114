package app.renlevo.android.model

/**
 * Letter navigation lands at the FIRST entry whose letter is >= the target,
 * so a missing letter lands on the next starting one.
 */
object TitleIndexSearch {

    /** Title order, no artist grouping and the index enabled. */
    fun matchesTitleMode(order: SortOrder, groupByArtist: Boolean, indexEnabled: Boolean): Boolean =
        order == SortOrder.TITLE && !groupByArtist && indexEnabled

    enum class SortMode { NONE, TITLE_ASCENDING, OTHER }

    fun matches(order: SortOrder, mode: SortMode, groupByArtist: Boolean, indexEnabled: Boolean): Boolean =
        when (mode) {
            SortMode.NONE -> matchesTitleMode(order, groupByArtist, indexEnabled)
            // This mode ignores the order and defers to AlphabetIndex.
            SortMode.TITLE_ASCENDING -> AlphabetIndex.isAllowed(true, groupByArtist, indexEnabled)
            SortMode.OTHER -> false
        }

    /** First index whose letter is >= [letter]; "#" lands at the top. */
    fun indexOfLetter(letter: String, playIds: List<Track>): Int? {
        // An empty list gives null, even for "#".
        if (playIds.isEmpty()) return null
        if (letter == "#") return 0
        // Only the first character counts; an empty letter gives null.
        val target = letter.firstOrNull() ?: return null
        for ((index, t) in playIds.withIndex()) {
            val l = LetterSections.toIndexLetter(t.title)
            // Entries filed under "#" are skipped so they never match a letter.
            if (l == "#") continue
            // For titles A, C and target B this lands on C.
            if (l.first() >= target) return index
        }
        // Null when every letter falls below the target.
        return null
    }

    fun idForLetter(letter: String, playIds: List<Track>): String? =
        indexOfLetter(letter, playIds)?.let { playIds[it].id }

    /** Resolves a keyboard buffer to a landing id; NeedsMore while [unique] is false. */
    fun jumpTarget(buffer: String, playIds: List<Track>, unique: Boolean): NavigationResult {
        // Answers NeedsMore before looking at the list.
        if (!unique) return NavigationResult.NeedsMore
        // Only the buffer's first character is used, except that exactly "#" lands at the top.
        return idForLetter(buffer, playIds)?.let { NavigationResult.Land(it) } ?: NavigationResult.Nowhere
    }
}
