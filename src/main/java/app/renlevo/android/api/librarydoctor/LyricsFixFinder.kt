/*
 * Turns a file name into a LibraryFixResult. It finds the track, locates its audio file (retrying
 * under the server's file name), validates the song details and checks the .lrc file beside it.
 * Only then does it query rowLookup and compare the match with the existing .lrc text or the
 * lyrics the server already has. Each failed step returns its own result early, so a blocked or
 * unreadable file never costs a lyrics search.
 */
package app.renlevo.android.api.librarydoctor

import app.renlevo.android.api.LrcLibRowLookup
import app.renlevo.android.api.LyricsService
import app.renlevo.android.model.librarydoctor.DoctorTrack
import app.renlevo.android.model.librarydoctor.FileCheck
import app.renlevo.android.model.librarydoctor.FileChecker
import app.renlevo.android.model.librarydoctor.LookupResult
import app.renlevo.android.model.librarydoctor.LyricsLookupOutcome
import app.renlevo.android.model.librarydoctor.LyricsMatcher
import java.util.concurrent.CancellationException
import kotlin.text.Charsets

class LyricsFixFinder(
    private val trackSource: TrackSource,
    private val fileSource: FileBytesSource,
    private val rowLookup: LyricsService = LrcLibRowLookup(),
) {
    suspend fun resolve(fileName: String): LibraryFixResult {
        // A CancellationException is rethrown so coroutine cancellation still propagates; any
        // other failure becomes SERVER_DID_NOT_ANSWER.
        val track = try {
            trackSource.findTrack(fileName)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return LibraryFixResult.NotFound(LyricsLookupOutcome.SERVER_DID_NOT_ANSWER)
        }
        // Holds whichever name actually located the file, because the artist check below must use
        // that name.
        var locationName = track.path
        var located = fileSource.locate(locationName)
        if (located == null) {
            // The server may know the file under another path.
            val anotherName = trackSource.findServerFileName(fileName)
            // The retry is skipped when the alternate name equals track.path, since that name has
            // already failed.
            if (anotherName != null && anotherName != track.path) {
                locationName = anotherName
                located = fileSource.locate(anotherName)
            }
        }
        if (located == null) {
            return LibraryFixResult.FileNotFound
        }
        if (!LyricsMatcher.matchesLastArtist(located.fileName, locationName)) {
            return LibraryFixResult.NotFound(LyricsLookupOutcome.FILE_NAME_NOT_THE_SERVERS)
        }
        val doctorTrack = DoctorTrack(
            track.id,
            track.title,
            track.artist.orEmpty(),
            track.album,
            track.duration,
            located.audioPath,
            located.relativePath,
        )
        // A null duration counts as 0, so a null, zero or negative duration is rejected, as is a
        // blank title or artist.
        if (doctorTrack.title.isBlank() || doctorTrack.artist.isBlank() || (doctorTrack.duration ?: 0) <= 0) {
            return LibraryFixResult.NotFound(LyricsLookupOutcome.MISSING_SONG_DETAILS)
        }
        // The song's .lrc file beside it: what a Replace reads, and the file the match names.
        val lrcPath = LyricsMatcher.toLrcFileName(located.audioPath)
        // The .lrc contents are read only for Replace, and an unreadable file stops here. Create
        // leaves bytes null, which later means there is no existing file.
        val bytes: ByteArray? = when (val check = FileChecker.checkFileName(located.fileName, located.folderEntries)) {
            is FileCheck.BlockedBy -> return LibraryFixResult.BlockedBy(check.fileName)
            is FileCheck.DifferentCase -> return LibraryFixResult.DifferentCase(check.existingFileName)
            is FileCheck.Replace -> fileSource.readFileBytes(lrcPath)
                ?: return LibraryFixResult.FileUnreadable
            FileCheck.Create -> null
        }
        // A null album is sent as an empty string.
        val outcome = rowLookup.search(doctorTrack.title, doctorTrack.artist, doctorTrack.album.orEmpty(), doctorTrack.duration)
        val found = when (val result = LyricsMatcher.classify(doctorTrack, outcome)) {
            is LookupResult.LeftOut -> return LibraryFixResult.NotFound(result.reason)
            is LookupResult.Write -> result.found
        }
        // The existing file is decoded as UTF-8; if its lyric lines equal the match, there is
        // nothing to write.
        if (bytes != null && FileChecker.sameLyricLines(bytes.toString(Charsets.UTF_8), found.text)) {
            return LibraryFixResult.SameAsNow
        }
        var writeOnly = false
        // With no .lrc file, the match is compared against the lyrics the server already serves. A
        // failed fetch counts as no lyrics.
        if (bytes == null) {
            val current = try {
                trackSource.fetchLyrics(fileName)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Lyrics whose lines are all blank count as none, which leaves writeOnly false.
            if (current != null && current.lines.any { it.text.isNotBlank() }) {
                if (FileChecker.matchesLyrics(found.text, current)) {
                    return LibraryFixResult.SameAsNow
                }
                // This is the only place writeOnly can become true. It applies when the server has
                // non-blank lyrics that differ from the match.
                writeOnly = FileChecker.canAddLrc(true, located.fileName, located.folderEntries)
            }
        }
        return LibraryFixResult.Ready(LyricsMatch(found, lrcPath, bytes, writeOnly))
    }
}
