/*
 * Decides which tracks and albums are hidden for a given exclusion kind and date, and builds
 * modified copies of the rule set. For the SHUFFLE kind, snooze state from SessionHolder.empty is
 * consulted first. After that, a rule of the requested kind that is active on the date is matched
 * by its scope against the track, album, artist or genre id. Genre matching ignores case by
 * comparing lowercased genre keys. The with methods never mutate anything; they return new
 * instances, and equality depends only on the rule list.
 */
package app.renlevo.android.model

import java.time.LocalDate

class ExclusionRules(
    val rules: List<ExclusionRule> = emptyList(),
) {
    fun excludesTrack(
        track: Track,
        kind: ExclusionKind,
        date: LocalDate = TodayProvider.provider(),
    ): Boolean {
        // Snoozing only matters for SHUFFLE, and a snoozed track is excluded even when no rule
        // matches it.
        if (kind == ExclusionKind.SHUFFLE &&
            SessionHolder.empty.isTrackSnoozed(track)
        ) return true
        // For example, an ARTIST rule with id "a1" excludes a track whose artistId is "a1", but
        // only while the rule is active on the given date.
        return rules.any { rule ->
            rule.kind == kind && rule.isActiveOn(date) && when (rule.scope) {
                ExclusionScope.TRACK -> rule.id == track.id
                ExclusionScope.ALBUM -> rule.id == track.albumId
                ExclusionScope.ARTIST -> rule.id == track.artistId
                ExclusionScope.GENRE ->
                    genreKeys(track).any { it.equals(rule.id, ignoreCase = true) }
            }
        }
    }

    fun filterTracks(
        tracks: List<Track>,
        date: LocalDate = TodayProvider.provider(),
    ): List<Track> = tracks.filter { !excludesTrack(it, ExclusionKind.SHUFFLE, date) }

    /**
     * This single-argument overload uses SHUFFLE and today's date.
     */
    fun filterAlbums(albums: List<Album>): List<Album> =
        filterAlbums(albums, ExclusionKind.SHUFFLE)

    fun filterAlbums(
        albums: List<Album>,
        kind: ExclusionKind,
        date: LocalDate = TodayProvider.provider(),
    ): List<Album> {
        // When anything is snoozed, snoozed albums are removed first and the rules are then
        // applied to what remains, so the two filters stack.
        if (kind == ExclusionKind.SHUFFLE &&
            SessionHolder.empty.isAnySnoozed()
        ) {
            return applyAlbumRules(
                SessionHolder.empty.filterSnoozedAlbums(albums),
                kind,
                date,
            )
        }
        return applyAlbumRules(albums, kind, date)
    }

    private fun applyAlbumRules(
        albums: List<Album>,
        kind: ExclusionKind,
        date: LocalDate,
    ): List<Album> {
        val active = activeRules(kind, date)
        if (active.isEmpty()) return albums
        // Rules are split into id sets by scope. TRACK-scope rules never hide a whole album, so a
        // set holding only TRACK rules returns the input list unchanged.
        val excludedAlbumIds = active.filter { it.scope == ExclusionScope.ALBUM }.map { it.id }.toSet()
        val excludedArtistIds = active.filter { it.scope == ExclusionScope.ARTIST }.map { it.id }.toSet()
        // Genre ids are lowercased here because genreKeys also yields lowercase keys, which keeps
        // the match case-insensitive, as it is in excludesTrack.
        val excludedGenreKeys = active.filter { it.scope == ExclusionScope.GENRE }.map { it.id.lowercase() }.toSet()
        if (excludedAlbumIds.isEmpty() && excludedArtistIds.isEmpty() && excludedGenreKeys.isEmpty()) return albums
        return albums.filter { album ->
            val byGenre = excludedGenreKeys.isNotEmpty() &&
                genreKeys(album).any { it in excludedGenreKeys }
            !(
                album.id in excludedAlbumIds ||
                    album.artistId in excludedArtistIds ||
                    byGenre
                )
        }
    }

    /**
     * The qualified name selects the top-level filterTracks function, which receives this rule
     * set, rather than the member function of the same name.
     */
    fun buildQueue(
        tracks: List<Track>,
        startIndex: Int? = null,
    ): CollectionQueue = app.renlevo.android.model.filterTracks(tracks, startIndex, this)

    fun withoutCollectionTracks(tracks: List<Track>): List<Track> {
        // With no COLLECTION rules, the same list is returned without checking each track. Snooze
        // state plays no part here because the kind is not SHUFFLE.
        if (rulesOfKind(ExclusionKind.COLLECTION).isEmpty()) return tracks
        return tracks.filter { !excludesTrack(it, ExclusionKind.COLLECTION) }
    }

    /**
     * Unlike excludesTrack, this ignores rule windows and matches only TRACK-scope rules by id.
     */
    fun excludesCollectionTrack(trackId: String): Boolean =
        rules.any { rule ->
            rule.kind == ExclusionKind.COLLECTION &&
                rule.scope == ExclusionScope.TRACK &&
                rule.id == trackId
        }

    fun rulesOfKind(kind: ExclusionKind): List<ExclusionRule> =
        rules.filter { it.kind == kind }

    /**
     * For SHUFFLE this is also true when anything is snoozed, even if no rule is active.
     */
    fun hasActiveRules(
        kind: ExclusionKind,
        date: LocalDate = TodayProvider.provider(),
    ): Boolean = activeRules(kind, date).isNotEmpty() ||
        (kind == ExclusionKind.SHUFFLE && SessionHolder.empty.isAnySnoozed())

    fun excludesArtist(
        artistId: String,
        kind: ExclusionKind,
        date: LocalDate = TodayProvider.provider(),
    ): Boolean {
        if (kind == ExclusionKind.SHUFFLE &&
            SessionHolder.empty.isArtistSnoozed(artistId)
        ) return true
        return rules.any {
            it.kind == kind && it.scope == ExclusionScope.ARTIST && it.id == artistId &&
                it.isActiveOn(date)
        }
    }

    /**
     * A rule is identified by its kind, scope and id. Adding one that duplicates an existing rule
     * returns this unchanged and keeps the existing rule's label and window.
     */
    fun withRule(rule: ExclusionRule): ExclusionRules =
        if (rules.any { it.kind == rule.kind && it.scope == rule.scope && it.id == rule.id }) this
        else withRules(rules + rule)

    /**
     * Replaces the window of the rule with the same kind, scope and id, and a null window clears
     * it. If nothing matches, the result holds an equal rule list.
     */
    fun withWindow(
        rule: ExclusionRule,
        window: YearlyWindow?,
    ): ExclusionRules = withRules(
        rules.map {
            if (it.kind == rule.kind && it.scope == rule.scope && it.id == rule.id) {
                it.copy(window = window)
            } else {
                it
            }
        },
    )

    /**
     * Matching uses only kind, scope and id, so the passed rule's label and window need not match
     * the stored one.
     */
    fun withoutRule(rule: ExclusionRule): ExclusionRules = withRules(
        rules.filterNot { it.kind == rule.kind && it.scope == rule.scope && it.id == rule.id },
    )

    fun withRules(list: List<ExclusionRule>): ExclusionRules = ExclusionRules(list)

    private fun activeRules(kind: ExclusionKind, date: LocalDate): List<ExclusionRule> =
        rules.filter { it.kind == kind && it.isActiveOn(date) }

    override fun toString(): String = "Exclusions(rules=$rules)"

    /**
     * Hash code and equality compare only the rule list, and order counts.
     */
    override fun hashCode(): Int = rules.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ExclusionRules) return false
        return rules == other.rules
    }

    private companion object {
        // Lowercased, distinct genres from the genre list plus the single non-empty genre field.
        fun genreKeys(track: Track): List<String> =
            (track.genresList + listOfNotNull(track.genre?.takeIf { it.isNotEmpty() }))
                .map { it.lowercase() }
                .distinct()

        fun genreKeys(album: Album): List<String> =
            (album.genresList + listOfNotNull(album.genre?.takeIf { it.isNotEmpty() }))
                .map { it.lowercase() }
                .distinct()
    }
}
