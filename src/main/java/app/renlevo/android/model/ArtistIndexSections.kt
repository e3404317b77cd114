package app.renlevo.android.model

/**
 * Index sections for a visible artist page. For [ArtistSortOrder.MOST_ALBUMS] returns a
 * single unindexed section (id "all", empty letter).
 */
fun groupArtists(items: List<Artist>, order: ArtistSortOrder): List<LetterSection<Artist>> {
    return when (order) {
        // The empty letter means findSectionPosition counts no header row for this section.
        ArtistSortOrder.MOST_ALBUMS -> {
            // No section for an empty page, matching what groupByLetter returns.
            if (items.isEmpty()) emptyList()
            else listOf(LetterSection(id = "all", letter = "", items = items))
        }
        ArtistSortOrder.NAME, ArtistSortOrder.NAME_DESCENDING ->
            LetterSections.groupByLetter(items) { it.sortKey }
    }
}
