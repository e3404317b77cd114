package app.renlevo.android.model.librarydoctor

import kotlinx.serialization.Serializable

/**
 * One recommendation from the scan, identified by [id]. The [LibraryDoctorDetail] payload carries the
 * check-specific data.
 *
 * [coverArtId] is the album's own cover id when known.
 */
@Serializable
data class LibraryDoctorFinding(
    val check: LibraryDoctorCheck,
    /** Sorted when built through [create]. */
    val albumIds: List<String>,
    val name: String,
    val artist: String,
    val coverArtId: String? = null,
    val detail: LibraryDoctorDetail,
    val artistIds: List<String> = emptyList(),
) {
    /** Check raw value and album ids, joined as `check:id1,id2`. */
    val id: String get() = check.rawValue + ":" + albumIds.joinToString(",")

    /**
     * Only this factory sorts. The primary constructor keeps the given order, and that order shows
     * up in id.
     */
    companion object {
        /** Canonicalizing factory: sorts the album ids, drops empty artist ids and dedupes and sorts the rest. */
        fun create(
            check: LibraryDoctorCheck,
            albumIds: List<String>,
            name: String,
            artist: String,
            coverArtId: String?,
            detail: LibraryDoctorDetail,
            artistIds: List<String>,
        ) = LibraryDoctorFinding(
            check = check,
            albumIds = albumIds.sorted(),
            name = name,
            artist = artist,
            coverArtId = coverArtId,
            detail = detail,
            artistIds = artistIds.filter { it.isNotEmpty() }.toSet().sorted(),
        )
    }

    /**
     * Re-runs [AlbumIds.splitter] on a decoded Split with parts to recompute its proposals and keeper, adopting the
     * keeper's cover, and re-derives the check of a TrackNumbers finding. Non-splits and a parts-less Split pass
     * through unchanged. The result goes through [create].
     */
    fun normalizedAfterDecode(): LibraryDoctorFinding {
        var normalizedDetail: LibraryDoctorDetail = detail
        var normalizedCover = coverArtId
        // An empty parts list skips the splitter and keeps the decoded proposals, keeper and
        // cover.
        if (detail is LibraryDoctorDetail.Split && detail.parts.isNotEmpty()) {
            val split = AlbumIds.splitter.split(detail.parts, detail.differing)
            // Only parts and differing are kept from the decoded payload. The stored proposals and
            // keeper are dropped and recomputed.
            normalizedDetail = LibraryDoctorDetail.Split(detail.parts, detail.differing, split.proposals, split.keeperAlbumId)
            // Adopt the keeper's cover, unless absent.
            normalizedCover = detail.parts.firstOrNull { it.albumId == split.keeperAlbumId }?.coverArtId ?: normalizedCover
        }
        // A TrackNumbers finding re-derives its check from its problems.
        val normalizedCheck =
            if (check == LibraryDoctorCheck.TRACK_NUMBERS && normalizedDetail is LibraryDoctorDetail.TrackNumbers) {
                // The check can change here, and because id includes the check's raw value, the
                // finding's id changes with it.
                AlbumIds.splitter.checkFor(normalizedDetail.problems)
            } else {
                check
            }
        // Going through create re-sorts the album ids and dedupes the artist ids, so the id comes
        // out the same whatever order the decoded lists had. Album ids ["b", "a"] give an id
        // ending in ":a,b".
        return create(normalizedCheck, albumIds, name, artist, normalizedCover, normalizedDetail, artistIds)
    }
}
