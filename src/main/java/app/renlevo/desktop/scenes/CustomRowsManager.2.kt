/*
 * Turns a custom home row's fill setting into a short display label, picking the text by which
 * fill variant the row holds and resolving playlist ids to names through the supplied list. The
 * when is used as a value with no else branch, so each fill variant needs its own branch.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.CustomHomeRow
import app.renlevo.android.model.Playlist

fun rowSummary(row: CustomHomeRow, playlists: List<Playlist>, ratingFilterKey: String): String {
    val fill = when (val f = row.fill) {
        is CustomHomeRow.Fill.Manual -> "${f.items.size} item(s)"
        is CustomHomeRow.Fill.Smart -> {
            // listOfNotNull drops unset filters and keeps this fixed order; for example, a tag
            // filter plus minRating 4 gives "smart · tag • ★4".
            val parts = listOfNotNull(
                if (f.artistFilter.isNullOrEmpty()) null else "artist",
                if (f.tagFilter.isNullOrEmpty()) null else "tag",
                if (f.yearMin != null || f.yearMax != null) "year" else null,
                if (f.minRating != null) "★${f.minRating}" else null,
                if (f.recentlyAddedDays != null) "added ≤${f.recentlyAddedDays}d" else null,
            )
            if (parts.isEmpty()) "smart · no filters" else "smart · ${parts.joinToString(" • ")}"
        }
        is CustomHomeRow.Fill.MixSeed -> {
            val mix = f.mixType.ifEmpty { "?" }
            val seeds = f.seedSongIds.size
            // An empty seed list is labelled as drawing from the library.
            val seedLabel = if (seeds == 0) "from your library" else "$seeds seed(s)"
            "$mix mix • $seedLabel"
        }
        is CustomHomeRow.Fill.Playlist -> {
            // The first playlist with a matching id wins, and an unknown id falls back to a
            // generic word.
            val name = playlists.firstOrNull { it.id == f.playlistId }?.name ?: "playlist"
            "from $name"
        }
        is CustomHomeRow.Fill.TwoPlaylistsCombo -> {
            val nameA = playlists.firstOrNull { it.id == f.playlistIdA }?.name ?: "A"
            val nameB = playlists.firstOrNull { it.id == f.playlistIdB }?.name ?: "B"
            "Together: $nameA + $nameB"
        }
        is CustomHomeRow.Fill.Recommended -> {
            // A value of 1 is shown as "calendar"; 3 gives "recommended • 3 per year".
            if (f.songsPerYear != 1) "recommended • ${f.songsPerYear} per year" else "recommended • calendar"
        }
        is CustomHomeRow.Fill.ArtistYearCombo -> "ArtistYear • ${f.artistFilter} • ${f.yearFrom}–${f.yearTo}"
        is CustomHomeRow.Fill.ArtistDbMix -> "ArtistDbMix • ${f.artistFilter}"
    }
    return fill
}
