/*
 * Turns a FavouriteChipSet into smart-playlist rules, a live track filter, a display name and a
 * saved playlist. buildRules feeds both filterTracks and buildSmartPlaylist. filterTracks adds
 * checks for the downloaded and mood chips, which no rule covers, while buildSmartPlaylist records
 * those two chips as left out.
 */
package app.renlevo.android.model

import app.renlevo.android.model.SmartRule.Field
import app.renlevo.android.model.SmartRule.Op
import java.util.Locale

object SmartPlaylistBuilder {

    /**
     * Starred is always required. A decade start of 1980 becomes YEAR >= 1980 and YEAR <= 1989,
     * and "this month" is taken as the last 30 days.
     */
    fun buildRules(favouriteChipSet: FavouriteChipSet): List<SmartRule> {
        val rules = mutableListOf<SmartRule>()
        rules.add(SmartRule(Field.STARRED, Op.IS_TRUE))
        favouriteChipSet.genre?.let {
            rules.add(SmartRule(Field.GENRE, Op.CONTAINS, it))
        }
        favouriteChipSet.decade?.let { decadeStart ->
            rules.add(SmartRule(Field.YEAR, Op.GREATER_OR_EQUAL, decadeStart.toString()))
            rules.add(SmartRule(Field.YEAR, Op.LESS_OR_EQUAL, (decadeStart + 9).toString()))
        }
        if (favouriteChipSet.addedThisMonth) {
            rules.add(SmartRule(Field.DATE_ADDED, Op.IN_LAST_DAYS, "30"))
        }
        return rules
    }

    fun filterTracks(
        favouriteChipSet: FavouriteChipSet,
        allTracks: List<Track>,
        downloadedIds: Set<String>,
        nowMillis: Long = System.currentTimeMillis(),
    ): List<Track> {
        // An empty chip set returns every track as given, skipping even the starred check.
        if (favouriteChipSet.isEmpty) return allTracks
        // The STARRED rule is removed here, so this filter never requires a track to be starred.
        val definition = SmartPlaylist(
            "",
            "",
            buildRules(favouriteChipSet).filter { it.field != Field.STARRED },
        )
        val mood = favouriteChipSet.mood?.lowercase(Locale.ROOT)
        return allTracks.filter { track ->
            when {
                // Downloaded is checked first. The chosen mood is lowercased but not trimmed,
                // while each track mood is trimmed and lowercased before comparing.
                favouriteChipSet.downloaded && track.id !in downloadedIds -> false
                mood != null -> track.moods.any {
                    it.trim().lowercase(Locale.ROOT) == mood
                } && SmartPlaylistEngine.matches(definition, track, nowMillis)
                else -> SmartPlaylistEngine.matches(definition, track, nowMillis)
            }
        }
    }

    /**
     * Only genre, decade and mood are named. For example, base "Favourites" with genre "Rock" and
     * mood "Calm" gives "Favourites · Rock · Calm".
     */
    fun describe(favouriteChipSet: FavouriteChipSet, baseName: String): String =
        buildList {
            add(baseName)
            favouriteChipSet.genre?.let { add(it) }
            favouriteChipSet.decade?.let { add(AlbumDecades.shortRangeLabel(AlbumDecades.yearRange(it))) }
            favouriteChipSet.mood?.let { add(it) }
        }.joinToString(" · ")

    fun buildSmartPlaylist(
        favouriteChipSet: FavouriteChipSet,
        serverId: String,
        baseName: String,
    ): FavouriteChipSmartPlaylist {
        // Downloaded and mood have no SmartRule, so they are listed as left out. Unlike
        // filterTracks, the saved rules keep STARRED, all rules must match, and results sort
        // newest-added first.
        val leftOut = mutableListOf<FavouriteChipSmartPlaylist.ChipKind>()
        if (favouriteChipSet.downloaded) leftOut += FavouriteChipSmartPlaylist.ChipKind.DOWNLOADED
        if (favouriteChipSet.mood != null) leftOut += FavouriteChipSmartPlaylist.ChipKind.MOOD
        return FavouriteChipSmartPlaylist(
            definition = SmartPlaylist(
                baseName,
                serverId,
                buildRules(favouriteChipSet),
                SmartPlaylist.Match.ALL,
                SmartPlaylist.Sort.DATE_ADDED_DESC,
            ),
            leftOut = leftOut,
        )
    }
}
