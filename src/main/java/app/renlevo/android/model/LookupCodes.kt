package app.renlevo.android.model

/**
 * Pure rules for deciding when tracks are checked against the server and how the answers of
 * those checks are combined, kept free of I/O so they can be tested on plain ids and values.
 */
object LookupCodes {
    // A timestamp in the future always forces a full run; otherwise a week forces one and a day
    // asks the server first.
    fun decideSync(missingSince: Long?, now: Long, syncRunning: Boolean, enabled: Boolean): SyncDecision {
        if (enabled && !syncRunning && missingSince != null) {
            if (missingSince > now) return SyncDecision.RUN_FULL
            // The week check must come before the day check; otherwise every gap over a day would
            // stop at ASK_SERVER. 604_800_000 ms is 7 × 86_400_000 ms.
            if (now - missingSince >= 604_800_000L) return SyncDecision.RUN_FULL // one week
            // For example, a gap of 2 days (172_800_000 ms) asks the server, and a gap of 20 hours
            // does nothing.
            return if (now - missingSince >= 86_400_000L) SyncDecision.ASK_SERVER else SyncDecision.NONE // one day
        }
        return SyncDecision.NONE
    }

    // Due when never checked, when the last check lies in the future, or after an hour.
    fun isCheckDue(lastCheck: Long?, now: Long): Boolean {
        if (lastCheck != null && lastCheck <= now) {
            // For example, a check at t = 0 is due again from t = 3_600_000. A lastCheck after now
            // falls through to true.
            return now - lastCheck >= 3_600_000L
        }
        return true
    }

    /**
     * Lookups use the same one-hour rule and future-timestamp handling as checks.
     */
    fun isLookupDue(lastLookup: Long?, now: Long): Boolean = isCheckDue(lastLookup, now)

    // No current value is no change; a first value is one.
    fun hasChanged(previous: Long?, current: Long?): Boolean = when {
        current == null -> false
        previous == null -> true
        else -> previous != current
    }

    // Rows without an album always qualify; rows of an album without a scope never do; a song
    // scope leaves out the listed songs. The rest is ordered by missing date (undated first),
    // then by id, and cut to the limit.
    fun selectCandidates(rows: List<Row>, scopes: Map<String, Scope>, limit: Int): List<String> {
        val excluded = HashMap<String, Set<String>>()
        for ((albumId, scope) in scopes) {
            if (scope is Scope.Songs) {
                // Listed ids are stored as all their variants, so a row matches whichever form its
                // id takes.
                excluded[albumId] = scope.ids.flatMapTo(HashSet()) { IdNormalizer.variants(it) }
            }
        }
        // A negative limit yields an empty list, because take rejects negative counts.
        return rows
            .filter { row ->
                val albumId = row.albumId ?: return@filter true
                when (scopes[albumId]) {
                    // An album that has no entry in scopes excludes all of its rows.
                    null -> false
                    Scope.All -> true
                    is Scope.Songs -> {
                        val skipped = excluded[albumId] ?: emptySet()
                        // A row is left out when any of its variants equals any variant of a
                        // listed id.
                        IdNormalizer.variants(row.id).none { it in skipped }
                    }
                }
            }
            .sortedWith(Comparator(::compareRows))
            .take(maxOf(0, limit))
            .map { it.id }
    }

    // Only error code 70 counts as a confirmed absence.
    fun answerFor(code: Int): LookupAnswer =
        if (code == 70) LookupAnswer.NOT_ON_SERVER else LookupAnswer.UNKNOWN

    // When canonicalize actually changes an id, ask about the raw id and the canonical one.
    fun lookupKeys(cached: String): List<String> {
        val canonical = IdNormalizer.canonicalize(cached)
        // The raw id always comes first. A null canonical form leaves only the raw id.
        return if (canonical == null || canonical == cached) listOf(cached) else listOf(cached, canonical)
    }

    // One FOUND wins; NOT_ON_SERVER only when every answer says so; anything else is UNKNOWN.
    fun combine(answers: List<LookupAnswer>): LookupAnswer = when {
        // FOUND is tested first, so a single FOUND outweighs any number of NOT_ON_SERVER answers.
        LookupAnswer.FOUND in answers -> LookupAnswer.FOUND
        // The emptiness guard is needed because all() on an empty list is true. No answers must
        // give UNKNOWN.
        answers.isNotEmpty() && answers.all { it == LookupAnswer.NOT_ON_SERVER } -> LookupAnswer.NOT_ON_SERVER
        else -> LookupAnswer.UNKNOWN
    }

    // Keeps the ids none of whose variants appear among the variants of the reference ids.
    fun filterByVariants(ids: List<String>, reference: List<String>): List<String> {
        // The set of reference variants is built once, so each id costs only lookups of its own
        // variants.
        val known = reference.flatMapTo(HashSet()) { IdNormalizer.variants(it) }
        return ids.filter { id -> IdNormalizer.variants(id).none { it in known } }
    }

    // FOUND clears the date, UNKNOWN keeps it, and a confirmed absence keeps it or, once there
    // have been failures, starts it now.
    fun resolveSince(
        recordedSince: Long?,
        answer: LookupAnswer,
        failures: Int,
        now: Long,
    ): Long? = when (answer) {
        LookupAnswer.FOUND -> null
        LookupAnswer.UNKNOWN -> recordedSince
        // With no recorded date and no failures yet, an absence leaves the date unset.
        LookupAnswer.NOT_ON_SERVER -> recordedSince ?: if (failures > 0) now else null
    }

    // The fresh value, if it is non-empty and differs from the stored one.
    fun differingOrNull(stored: String?, fresh: String?): String? =
        fresh?.takeIf { it.isNotEmpty() && it != stored }

    // Keeps the entries whose value is in the given set.
    fun filterByValue(canonicalTitles: Map<String, String>, displayTitles: Set<String>): Map<String, String> =
        canonicalTitles.filter { (_, title) -> title in displayTitles }

    // True once the attempt count reaches three.
    fun isExhausted(attempts: Int) = attempts >= 3

    // Does the new value contradict the stored one? Compared through the variants in both
    // directions. No new value is not a conflict.
    fun conflicts(cached: String?, fresh: String?) = when {
        // An empty fresh value counts as absent, like null.
        fresh.isNullOrEmpty() -> false
        cached == null -> true
        cached in IdNormalizer.variants(fresh) -> false
        fresh in IdNormalizer.variants(cached) -> false
        else -> true
    }

    // Fresh values win where present; the album id only changes on a conflict, and the cover art
    // and missing date are kept from the stored track.
    fun mergeTrack(stored: Track, fresh: Track): Track {
        // The album name and id fall back to an empty string when neither track has one.
        val album = Album(
            fresh.albumId ?: stored.albumId ?: "",
            fresh.album ?: stored.album ?: "",
        )
        // The copy runs after merge, so the rules below override whatever merge set for these
        // fields.
        val merged = TrackMerger.mergeTrack(stored, fresh, album, true)
        return merged.copy(
            albumId = if (conflicts(stored.albumId, fresh.albumId)) fresh.albumId else stored.albumId,
            artistId = fresh.artistId ?: stored.artistId,
            coverArtId = stored.coverArtId,
            albumArtists = fresh.albumArtists.ifEmpty { stored.albumArtists },
            duration = fresh.duration ?: stored.duration,
            bitRate = fresh.bitRate ?: stored.bitRate,
            contentType = fresh.contentType ?: stored.contentType,
            suffix = fresh.suffix ?: stored.suffix,
            samplingRate = fresh.samplingRate ?: stored.samplingRate,
            bitDepth = fresh.bitDepth ?: stored.bitDepth,
            credits = fresh.credits.ifEmpty { stored.credits },
            missingOnServerSince = stored.missingOnServerSince,
        )
    }

    /**
     * A date with no recorded id counts as still missing. A recorded id that differs from the
     * current one does not.
     */
    fun isStillMissing(since: Long?, recordedId: String?, currentId: String?): Boolean =
        since != null && (recordedId == null || recordedId == currentId)

    /**
     * A permission is needed only when the item is restricted.
     */
    fun isPermitted(restricted: Boolean, granted: Boolean): Boolean = !restricted || granted

    // Undated rows first, then by date, ties broken by id.
    private fun compareRows(first: Row, second: Row): Int {
        val firstSince = first.missingSince
        val secondSince = second.missingSince
        return when {
            // Ids break ties, so the order is total and the sort result is deterministic.
            firstSince == null && secondSince == null -> first.id.compareTo(second.id)
            firstSince == null -> -1
            secondSince == null -> 1
            firstSince != secondSince -> firstSince.compareTo(secondSince)
            else -> first.id.compareTo(second.id)
        }
    }

    /** Which songs of an album take part: all of them, or all but the listed ones. */
    sealed class Scope {
        object All : Scope()

        data class Songs(val ids: List<String>) : Scope()
    }

    data class Row(val id: String, val albumId: String?, val missingSince: Long?)

    enum class LookupAnswer {
        FOUND,
        NOT_ON_SERVER,
        UNKNOWN,
    }

    enum class SyncDecision {
        NONE,
        ASK_SERVER,
        RUN_FULL,
    }
}
