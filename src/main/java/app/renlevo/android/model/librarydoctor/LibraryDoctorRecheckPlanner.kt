/*
 * Rechecks the library after a doctor fix by running AlbumIds.analyze over the renamed albums and
 * tracks again, then packs an outcome, the album ids involved and the fresh findings into a
 * LibraryDoctorRecheck. planFromFinding judges only the tracks one finding affected, while
 * planFromAlbums judges every given album and track.
 */
package app.renlevo.android.model.librarydoctor

import app.renlevo.android.model.Album
import app.renlevo.android.model.Track

object LibraryDoctorRecheckPlanner {
    fun planFromFinding(
        finding: LibraryDoctorFinding,
        affectedTrackIds: List<String>,
        renamedAlbums: List<Album>,
        tracks: List<Track>
    ): LibraryDoctorRecheck {
        // The first track with a given id wins.
        val trackById = LinkedHashMap<String, Track>()
        for (track in tracks) trackById.putIfAbsent(track.id, track)
        // Keeps the order and any repeats of affectedTrackIds; tracks with a null albumId count as
        // found but add no album id.
        val missing = affectedTrackIds.filter { !trackById.containsKey(it) }
        val trackAlbumIds = affectedTrackIds.mapNotNull { trackById[it]?.albumId }.toSet()
        val albumIds = finding.albumIds.toSet() + trackAlbumIds
        val findings = AlbumIds.analyze(renamedAlbums, tracks).findings
        // Missing tracks win over any other result, though the new findings are still returned.
        if (missing.isNotEmpty()) return LibraryDoctorRecheck(LibraryDoctorOutcome.TracksMissing(missing), albumIds, findings)

        // Only the first new finding of the same check is reported.
        val stillDiffers = findings.firstOrNull { it.check == finding.check }
        val collapsedTo = trackAlbumIds.singleOrNull()
        val needsSingleAlbum = finding.check == LibraryDoctorCheck.SPLIT_ALBUMS || finding.check == LibraryDoctorCheck.COMPILATION_NOT_MARKED
        // For split or compilation checks the tracks must land in exactly one album: tracks in
        // albums a and b give StillDiffers(null, [a, b]) even when no finding of that check
        // remains.
        return if (stillDiffers != null || (needsSingleAlbum && trackAlbumIds.size != 1)) {
            LibraryDoctorRecheck(LibraryDoctorOutcome.StillDiffers(stillDiffers, trackAlbumIds.sorted()), albumIds, findings)
        } else {
            // For other checks collapsedTo is null unless exactly one album remains.
            LibraryDoctorRecheck(LibraryDoctorOutcome.Fixed(collapsedTo), albumIds, findings)
        }
    }

    fun planFromAlbums(renamedAlbums: List<Album>, tracks: List<Track>): LibraryDoctorRecheck {
        val findings = AlbumIds.analyze(renamedAlbums, tracks).findings
        // Fixed carries an album id only when exactly one distinct id occurs across albums and
        // tracks.
        val albumIds = (renamedAlbums.map { it.id } + tracks.mapNotNull { it.albumId }).toSet()
        return LibraryDoctorRecheck(
            if (findings.isEmpty()) LibraryDoctorOutcome.Fixed(albumIds.singleOrNull())
            else LibraryDoctorOutcome.StillDiffers(findings.first(), albumIds.sorted()),
            albumIds,
            findings
        )
    }
}
