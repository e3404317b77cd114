/*
 * Builds a tag-rewrite plan for an album flagged as split or as an unmarked compilation. plan
 * checks its preconditions in order: disk verdict, album still present on the server, a usable
 * release id, and every track readable. It then stamps the chosen release's MusicBrainz album id
 * and date onto each track's tags and simulates the album join. The result is either a Ready plan
 * with one FilePlan per changed file, or a ReportOnly plan carrying the first skip reason hit.
 */
package app.renlevo.android.model.librarydoctor

import app.renlevo.android.model.Track

/** Plans album fixes for split and compilation findings. */
object LibraryDoctorPlanner {
    fun isSplitOrCompilation(finding: LibraryDoctorFinding): Boolean =
        finding.check == LibraryDoctorCheck.SPLIT_ALBUMS ||
            finding.check == LibraryDoctorCheck.COMPILATION_NOT_MARKED

    /**
     * Parts with the most tracks come first, so the dominant part's artist leads the list. Parts
     * without a normalizable MBID are skipped, and repeated ids are kept once.
     */
    fun collectArtistIds(finding: LibraryDoctorFinding): List<String> {
        val parts = when (val detail = finding.detail) {
            is LibraryDoctorDetail.Split -> detail.parts
            is LibraryDoctorDetail.Compilation -> detail.parts
            else -> emptyList()
        }
        val out = mutableListOf<String>()
        parts.sortedByDescending { it.trackCount }
            .forEach { part ->
                val id = TagNormalizer.normalizeMbid(part.musicBrainzId) ?: return@forEach
                if (id !in out) out += id
            }
        return out
    }

    fun userAgent(version: String): String = "RenleVo/$version ( support@app.example )"

    /**
     * Splits a joined artist string on ", " and "; ". The whole string always comes first; the parts
     * are only added when there is more than one. A hyphen is not a delimiter.
     */
    fun splitArtists(joined: String): List<String> {
        val trimmed = joined.trim(' ', '\t')
        if (trimmed.isEmpty()) return emptyList()
        val out = mutableListOf(trimmed)
        // Example: "A; B, C" becomes "A, B, C" and then splits into A, B and C, so the result is
        // ["A; B, C", "A", "B", "C"].
        val comma = trimmed.replace("; ", ", ").split(", ")
            .map { it.trim(' ', '\t') }
            .filter { it.isNotEmpty() }
        if (comma.size > 1) {
            comma.forEach { if (!out.contains(it)) out += it }
        }
        return out
    }

    fun releaseUrl(id: String): String = "https://musicbrainz.org/release/$id"

    fun plan(
        finding: LibraryDoctorFinding,
        albumTracks: List<Track>,
        probeByTrackId: Map<String, ProbeResult>,
        diskReport: LibraryDoctorDiskReport,
        chosenRelease: LibraryDoctorRelease,
    ): LibraryDoctorFixPlan {
        // A disk verdict that maps to a fix reason stops planning before any track is inspected.
        LibraryDoctorRepair.toFixReason(diskReport.verdict)?.let { return fail(finding, it) }
        val albumIds = albumTracks.mapNotNull { it.albumId }.toSet()
        // Every album id in the finding must still appear among the fetched tracks, and an empty
        // track list also counts as changed.
        if (albumTracks.isEmpty() || finding.albumIds.any { it !in albumIds }) {
            return fail(finding, LibraryDoctorSkipReason.ALBUM_CHANGED_ON_SERVER)
        }
        val mbid = TagNormalizer.normalizeMbid(chosenRelease.id)
            ?: return fail(finding, LibraryDoctorSkipReason.FIX_WOULD_NOT_JOIN)
        // A date that does not normalize is dropped rather than failing the plan, and release date
        // tags are then left untouched.
        val date = TagNormalizer.trimToNull(chosenRelease.date)?.takeIf { TagNormalizer.normalizeDate(it) != null }

        // The return inside this inline map leaves plan itself, so a single unprobed or unreadable
        // track aborts the whole plan.
        val entries = albumTracks.map { track ->
            val probe = probeByTrackId[track.id] as? ProbeResult.Read ?: return fail(
                finding,
                LibraryDoctorSkipReason.UNREADABLE,
            )
            LibraryDoctorRepair.TrackEntry(track, probe.file).also {
                // The comparison uses normalized values, so a tag that already holds an equivalent
                // id is not rewritten.
                if (TagNormalizer.normalizeMbid(it.tags[MetadataTag.MUSIC_BRAINZ_ALBUM_ID]) != mbid) {
                    it.tags[MetadataTag.MUSIC_BRAINZ_ALBUM_ID] = mbid
                }
                if (date != null && TagNormalizer.trimToNull(it.tags[MetadataTag.RELEASE_DATE]) != date) {
                    it.tags[MetadataTag.RELEASE_DATE] = date
                }
            }
        }
        // Simulate the album join before writing anything; one inconsistent key is enough to block.
        if (entries.map { it.albumKey() }.toSet().size != 1) {
            return fail(finding, LibraryDoctorSkipReason.FIX_WOULD_NOT_JOIN)
        }
        // Files with no pending changes get no FilePlan. The last argument marks files whose
        // current normalized album differs from the joined key.
        val plans = entries.mapNotNull { entry ->
            val changes = entry.pendingChanges
            if (changes.isEmpty()) null else FilePlan(
                entry.track.id,
                entry.info.relativePath,
                entry.track.title,
                entry.info.format,
                changes,
                null,
                entry.normalizedAlbum != entry.albumKey(),
            )
        }
        // All files already matching is reported as NOTHING_TO_CHANGE, not as Ready.
        if (plans.isEmpty()) return fail(finding, LibraryDoctorSkipReason.NOTHING_TO_CHANGE)
        return LibraryDoctorFixPlan(finding.check, LibraryDoctorFixPlan.FixStatus.Ready, plans, null)
    }

    private fun fail(
        finding: LibraryDoctorFinding,
        reason: LibraryDoctorSkipReason,
    ): LibraryDoctorFixPlan = LibraryDoctorFixPlan(
        finding.check,
        LibraryDoctorFixPlan.FixStatus.ReportOnly(reason),
        emptyList(),
        null,
    )
}
