/*
 * Reports the path evidence for a folder's first track, for a not-found report. The first track
 * follows orderedTracks' order, because orderedTrackIds is used only as a membership set.
 */
package app.renlevo.android.model.librarydoctor

import app.renlevo.android.model.Track

/** Picks the first matching track's stored path, else its Subsonic path (absolute or relative). */
object LibraryDoctorSampleFinder {
    fun findSample(
        orderedTracks: List<Track>,
        orderedTrackIds: List<String>,
        filePathById: Map<String, String>,
        folder: String,
    ): LibraryDoctorNotFoundSample? {
        val firstTrackId = orderedTrackIds.toSet()
        val track = orderedTracks.firstOrNull { it.id in firstTrackId } ?: return null

        // A stored path made only of spaces or tabs falls through to the Subsonic path.
        filePathById[track.id]?.takeIf { it.trim(' ', '\t').isNotEmpty() }?.let {
            return LibraryDoctorNotFoundSample(
                track.id,
                it,
                LibraryDoctorNotFoundSample.SampleSource.NAVIDROME_STORED,
                folder,
            )
        }
        track.path?.takeIf { it.trim(' ', '\t').isNotEmpty() }?.let {
            val source = if (isAbsolutePath(it)) {
                LibraryDoctorNotFoundSample.SampleSource.SUBSONIC_ABSOLUTE
            } else {
                LibraryDoctorNotFoundSample.SampleSource.SUBSONIC_RELATIVE
            }
            return LibraryDoctorNotFoundSample(track.id, it, source, folder)
        }
        // A matched track without any usable path still yields a sample with source NONE; null
        // comes only when no track matches.
        return LibraryDoctorNotFoundSample(
            track.id,
            null,
            LibraryDoctorNotFoundSample.SampleSource.NONE,
            folder,
        )
    }

    /**
     * Example: "/music/a.flac", "\\share\\a" and "C:a" count as absolute, while "music/a.flac" is
     * relative.
     */
    fun isAbsolutePath(path: String): Boolean =
        path.startsWith("/") ||
            path.startsWith("\\") ||
            (path.length >= 2 && path[0].isLetter() && path[1] == ':')
}
