package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSearch.normalizeText
import app.renlevo.android.model.joinedArtistNames
import java.time.LocalDate

/** Pure home styling helpers. */
object HomeShelfHelper {
    /**
     * Order sets priority: content wins over loading, and loading over error.
     */
    fun stateFor(hasContent: Boolean, isLoading: Boolean, error: String?): ContentState =
        when {
            hasContent -> ContentState.CONTENT
            isLoading -> ContentState.LOADING
            error != null -> ContentState.ERROR
            else -> ContentState.EMPTY
        }

    /** A section missing from a saved order is inserted directly before its anchor
     *  section when the order contains that anchor. */
    private val FALLBACK_KINDS = mapOf(
        HomeSection.FAVORITE_ARTISTS to HomeSection.FAVORITED,
    )

    /**
     * Add every section a saved order does not know about: before its anchor from
     * [FALLBACK_KINDS] if present, otherwise after the nearest preceding section that is
     * in the order, otherwise at the end.
     */
    fun orderShelves(stored: List<HomeSection>): List<HomeSection> {
        val anchors = HomeSection.entries
        // Every stored section has a sort mode: use the default order instead.
        if (stored.isNotEmpty() && stored.all { it.sortMode != null }) return anchors.toList()
        // Duplicates are dropped so each section appears only once.
        val result = stored.distinct().toMutableList()
        for (kind in anchors) {
            if (kind in result) continue
            val fallbackIndex = FALLBACK_KINDS[kind]?.let { result.indexOf(it) }
            if (fallbackIndex != null && fallbackIndex >= 0) {
                // Inserting at the anchor's index shifts the anchor one place later.
                result.add(fallbackIndex, kind)
                continue
            }
            // E.g. entries A, B, C and stored [C, A]: B goes after A, giving [C, A, B].
            val predecessor = anchors.take(anchors.indexOf(kind))
                .reversed().map(result::indexOf).firstOrNull { it >= 0 }
            result.add(predecessor?.plus(1) ?: result.size, kind)
        }
        return result
    }

    /** Move a section only among selectable sections, leaving the others in place. */
    fun moveShelf(shelves: List<HomeSection>, from: Int, targetSlot: Int): List<HomeSection> {
        val selectable = shelves.filter { it.isSelectable }
        val dragged = selectable.getOrNull(from) ?: return shelves
        val remaining = selectable.filter { it != dragged }
        // A slot past the end means last, and a negative slot means first.
        val insertAt = targetSlot.coerceIn(0, remaining.size)
        val replacement = (remaining.take(insertAt) + dragged + remaining.drop(insertAt)).iterator()
        // Each selectable position takes the next reordered item, so the iterator is used up
        // exactly.
        return shelves.map { if (it.isSelectable) replacement.next() else it }
    }

    /** True in November and December, unless [latestServerYear] is already the current year. */
    fun isYearEndSeason(today: LocalDate, latestServerYear: Int?): Boolean {
        if (latestServerYear == today.year) return false
        return today.monthValue == 11 || today.monthValue == 12
    }

    /** Split a shelf title into the part before ` for ` and the capitalized part after the
     *  last `, ` (null when that part is empty). */
    fun splitTitle(title: String): Pair<String, String?> {
        val trimmed = title.trim()
        // Without " for ", the whole trimmed title is the base.
        val base = trimmed.substringBefore(" for ", trimmed)
        val target = trimmed.substringAfterLast(", ", "").trim().takeIf { it.isNotEmpty() }
            ?.replaceFirstChar(Char::uppercaseChar)
        return base to target
    }

    /** `subtitle · count`, falling back to whichever piece is present so the line never
     *  holds a dangling separator. */
    fun formatSubtitle(subtitle: String?, count: Int?): String {
        val hint = subtitle?.trim().orEmpty()
        return when {
            count == null -> hint
            hint.isEmpty() -> count.toString()
            else -> "$hint · $count"
        }
    }

    /** The normalized credit line of [album]. */
    fun formatCreditLine(album: Album): String = normalizeText(album.creditLine.joinedArtistNames())

    /** Wrap `index + delta` into `0 until size`; 0 when [size] is not positive. */
    fun wrapIndex(index: Int, delta: Int, size: Int): Int {
        if (size <= 0) return 0
        // Adding size again lifts negative remainders: index 0, delta -1, size 5 gives 4.
        return ((index + delta) % size + size) % size
    }

    /** True when nothing was loaded yet ([loadedAtMs] null), the clock went backwards, or
     *  [ttlMs] has passed since loading. */
    fun isExpired(nowMs: Long, loadedAtMs: Long?, ttlMs: Long = 10_000L): Boolean {
        if (loadedAtMs == null) return true
        val age = nowMs - loadedAtMs
        if (age < 0) return true
        return age >= ttlMs
    }
}
