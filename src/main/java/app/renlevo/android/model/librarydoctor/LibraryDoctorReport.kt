package app.renlevo.android.model.librarydoctor

import kotlinx.serialization.Serializable

/**
 * Only constructor properties are serialized. The affected-album getters have no backing field, so
 * they are recomputed from findings after decoding.
 */
@Serializable
data class LibraryDoctorReport(
    val checkedAtMillis: Long,
    val albumCount: Int,
    val trackCount: Int,
    val findings: List<LibraryDoctorFinding>,
) {
    /** Findings for a single check, in the order of [findings]. */
    fun findingsFor(check: LibraryDoctorCheck): List<LibraryDoctorFinding> =
        findings.filter { it.check == check }

    /** How many findings a single check produced. */
    fun countFor(check: LibraryDoctorCheck): Int =
        findings.count { it.check == check }

    /**
     * Findings that affect a single album, in the order of [findings]. Matches each
     * finding's [LibraryDoctorFinding.albumIds] against the ids parsed from the given
     * id via [AlbumIds.parseAlbumIds]. Informational checks are excluded.
     */
    fun findingsForAlbumId(albumId: String): List<LibraryDoctorFinding> {
        // The given id is parsed into possibly several album ids. A finding matches when any of
        // its ids is among them. The set makes each membership test constant-time.
        val target = AlbumIds.parseAlbumIds(albumId).toSet()
        return findings.filter { finding ->
            !finding.check.isInformational && finding.albumIds.any { it in target }
        }
    }

    /** Distinct album ids covered by all non-informational findings. */
    val affectedAlbumIds: Set<String>
        get() = findings
            .filterNot { it.check.isInformational }
            .flatMap { it.albumIds }
            .toSet()

    /**
     * Albums affected by non-informational findings, counted from each finding's
     * album ids.
     *
     * @see AlbumIds.countDistinct
     */
    val affectedAlbumCount: Int
        get() = AlbumIds.countDistinct(
            findings
                .filterNot { it.check.isInformational }
                .map { it.albumIds }
        )
}
