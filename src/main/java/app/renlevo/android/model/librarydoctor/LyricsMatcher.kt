package app.renlevo.android.model.librarydoctor

import app.renlevo.android.model.LrcParser
import java.security.MessageDigest
import java.text.Normalizer
import kotlin.math.abs

/**
 * The match policy for LRCLIB lookups and the byte contract of the `.lrc` sidecar.
 */
object LyricsMatcher {
    val instance: LyricsMatcher get() = this

    /**
     * "`What.flac`" → "`What.lrc`" — swaps the audio extension for `.lrc`.
     * Names without an extension get `.lrc` appended.
     */
    fun toLrcFileName(audioName: String): String {
        // Only the last dot counts, so "a.b.flac" becomes "a.b.lrc" and ".flac" becomes ".lrc".
        val dot = audioName.lastIndexOf('.')
        if (dot < 0) return "$audioName.lrc"
        return audioName.substring(0, dot) + ".lrc"
    }

    /** Whether the `.lrc` name for [lrcName] is among [existing], ignoring case. */
    fun containsIgnoreCase(
        lrcName: String,
        existing: List<String>,
    ): Boolean {
        // The name goes through toLrcFileName first, so an audio name and its `.lrc` name both
        // work: "x.FLAC" and "x.lrc" both look for "x.lrc".
        val wanted = toLrcFileName(lrcName).lowercase()
        return existing.any { it.lowercase() == wanted }
    }

    /**
     * Whether [lastArtist] equals the last entry of [artistPath] as split by [PathMatcher],
     * either as it is or unmasked. A path that does not split or has no entries matches nothing.
     */
    fun matchesLastArtist(
        lastArtist: String,
        artistPath: String?,
    ): Boolean {
        val credits = PathMatcher.splitPath(artistPath) ?: return false
        val last = credits.lastOrNull() ?: return false
        // The raw last credit is tried before its unmasked form, so either spelling of the tag
        // matches.
        return lastArtist == last || lastArtist == PathMatcher.unmaskPrivateChars(last)
    }

    // -- pure classification ----------------------------------------------------

    /**
     * "What does this one song get?" — turns a lookup result into the song's branch.
     *
     * A found row is written only when LRCLIB does not mark it instrumental, both durations
     * are known and at most [DURATION_TOLERANCE_SECONDS] apart, the title and artist match,
     * and a non-blank file album matches the returned album; otherwise it is `NOT_SURE`.
     * Synced lyrics win when they have a line with text, then plain lyrics; with neither
     * the song is `NOT_ON_LRCLIB`.
     */
    fun classify(
        track: DoctorTrack,
        result: LrcLibLookupResult,
    ): LookupResult =
        when (result) {
            LrcLibLookupResult.Failed -> LookupResult.LeftOut(LyricsLookupOutcome.LOOKUP_FAILED)
            LrcLibLookupResult.NotFound -> LookupResult.LeftOut(LyricsLookupOutcome.NOT_ON_LRCLIB)
            LrcLibLookupResult.Instrumental -> LookupResult.LeftOut(LyricsLookupOutcome.INSTRUMENTAL)
            is LrcLibLookupResult.Found -> classifyFound(track, result)
        }

    private fun classifyFound(
        track: DoctorTrack,
        result: LrcLibLookupResult.Found,
    ): LookupResult {
        val row = result.row
        val notSure = LookupResult.LeftOut(LyricsLookupOutcome.NOT_SURE)
        // This check comes before the durations, so an instrumental row reports INSTRUMENTAL even
        // when a duration is unknown.
        if (row.instrumental == true) return LookupResult.LeftOut(LyricsLookupOutcome.INSTRUMENTAL)
        val tagDuration = track.duration
        val rowDuration = row.duration
        // A zero or negative tag duration counts as unknown and is never matched.
        if (tagDuration == null || tagDuration <= 0 || rowDuration == null) return notSure
        // The tolerance is inclusive: tag 200 against row 202.0 passes, against 202.5 it is
        // NOT_SURE.
        if (abs(tagDuration - rowDuration) > DURATION_TOLERANCE_SECONDS) return notSure
        val rowTitle = row.trackName
        if (rowTitle == null || !normalizedEquals(rowTitle, track.title)) return notSure
        val rowArtist = row.artistName
        if (rowArtist == null || !namesMatch(rowArtist, track.artist)) return notSure
        val fileAlbum = track.album
        // With no album or a blank album on the file, only duration, title and artist decide.
        if (!fileAlbum.isNullOrBlank()) {
            val rowAlbum = row.albumName
            if (rowAlbum == null || !normalizedEquals(rowAlbum, fileAlbum)) return notSure
        }
        // Synced lyrics win when they have a line with text once trimmed; plain lyrics otherwise.
        row.syncedLyrics?.trim()?.takeIf { it.isNotEmpty() }?.let { synced ->
            val lines =
                LrcParser
                    .parse(synced)
                    .count { it.text.isNotEmpty() }
            // Synced text made only of timestamps counts zero lines and falls through to the plain
            // lyrics.
            if (lines > 0) return LookupResult.Write(LyricsFound(track, synced, synced = true, lineCount = lines))
        }
        row.plainLyrics?.trim()?.takeIf { it.isNotEmpty() }?.let { plain ->
            val lines = plain.split("\r\n", "\n", "\r").count { it.trim(' ', '\t').isNotEmpty() }
            return LookupResult.Write(LyricsFound(track, plain, synced = false, lineCount = lines))
        }
        // A matching row with neither usable lyric reads as not on LRCLIB.
        return LookupResult.LeftOut(LyricsLookupOutcome.NOT_ON_LRCLIB)
    }

    /**
     * "Are these the same name after folding?" — both strings go through
     * [normalizeForMatch]; an empty result is no match.
     */
    fun normalizedEquals(
        a: String,
        b: String,
    ): Boolean {
        val na = normalizeForMatch(a)
        val nb = normalizeForMatch(b)
        // Two names that both fold to nothing never match each other.
        return na.isNotEmpty() && na == nb
    }

    /**
     * "Do these artist strings name the same person?" — [normalizedEquals], falling back to
     * comparing both names with their further credits stripped by [stripFeaturing].
     */
    fun namesMatch(
        returned: String,
        fileTag: String,
    ): Boolean {
        if (normalizedEquals(returned, fileTag)) return true
        // If either side has no head left, the names do not match.
        val headA = stripFeaturing(returned) ?: return false
        val headB = stripFeaturing(fileTag) ?: return false
        return normalizedEquals(headA, headB)
    }

    /**
     * "Which credit is the base?" — cuts at each of [SPLIT_MARKERS] in turn
     * (case-insensitive) and trims spaces and tabs from the head.
     * null when nothing is left.
     */
    fun stripFeaturing(name: String): String? {
        var base = name
        for (marker in SPLIT_MARKERS) {
            // Each cut works on the already shortened head, case-insensitively: "A & B FEAT. C"
            // gives "A", and ", X" cuts at 0, leaving null.
            val cut = base.indexOf(marker, ignoreCase = true)
            if (cut >= 0) base = base.substring(0, cut)
        }
        val head = base.trim(' ', '\t')
        return head.ifEmpty { null }
    }

    // -- normalization ----------------------------------------------------------

    /**
     * The folded form used for matching: combining marks are dropped, the result goes
     * through [AlbumIds.foldLigatures], apostrophe, dash and double-quote variants fold to
     * ASCII, and [AlbumIds.trimSpaces] finishes it.
     */
    fun normalizeForMatch(raw: String): String {
        // After decomposition the marks are removed and the rest recomposed, so "é" compares equal
        // to "e".
        val stage1 = Normalizer.normalize(raw, Normalizer.Form.NFC)
        val nfd = Normalizer.normalize(stage1, Normalizer.Form.NFD)
        val folded = COMBINING_MARKS.replace(nfd, "")
        val composed = Normalizer.normalize(folded, Normalizer.Form.NFC)
        val lowered = AlbumIds.foldLigatures(composed)
        val out = StringBuilder()
        // Walking code points keeps supplementary characters whole.
        lowered.codePoints().forEach { cp -> out.appendNormalizedCodePoint(cp) }
        return AlbumIds.trimSpaces(out.toString())
    }

    /** Separators after which an artist string lists further credits; applied in this order. */
    private val SPLIT_MARKERS =
        listOf(
            " \u2022 ",
            ", ",
            "; ",
            " / ",
            " & ",
            " feat. ",
            " feat ",
            " ft. ",
            " ft ",
            " featuring ",
        )

    /** Combining marks left over after NFD decomposition. */
    private val COMBINING_MARKS = Regex("\\p{Mn}+")

    // -- the .lrc writer contract -----------------------------------------------

    /**
     * "What exactly goes into the sidecar?" — line breaks fold to "\n", trailing
     * whitespace is trimmed, exactly one trailing newline follows, encoded as UTF-8.
     */
    fun toLrcBytes(lyrics: String): ByteArray {
        // CRLF is replaced before lone CR, so one CRLF becomes one "\n", not two.
        val folded = lyrics.replace("\r\n", "\n").replace("\r", "\n")
        // All trailing whitespace goes, blank lines included; empty lyrics yield the single byte
        // "\n". The hash is taken over these bytes.
        return (folded.trimEnd() + "\n").toByteArray(Charsets.UTF_8)
    }

    /** "sha-256 of what was written", lower-case hex. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /**
     * "What does the revert do with this file?" — a record without the created flag counts
     * as changed since; for a created file: absent → missing; same size and hash → remove;
     * anything else → changed since.
     */
    fun verdictFor(
        currentBytes: ByteArray?,
        record: LyricsFileRecord,
    ): ArtworkState =
        when {
            // A file that was not created is never removed by the revert.
            !record.created -> ArtworkState.CHANGED_SINCE
            currentBytes == null -> ArtworkState.MISSING
            // Size is compared first, so a size mismatch skips hashing.
            currentBytes.size == record.byteCount && sha256Hex(currentBytes) == record.sha256 -> ArtworkState.REMOVE
            else -> ArtworkState.CHANGED_SINCE
        }
}

/** Each codepoint's normalized form. */
private fun StringBuilder.appendNormalizedCodePoint(codePoint: Int) {
    when (codePoint) {
        0x60, 0xb4, 0x2018, 0x2019, 0x201b, 0x2032 -> append('\'') // apostrophe forms fold to ASCII
        0x2010, 0x2011, 0x2012, 0x2013, 0x2014, 0x2015, 0x2212 -> append('-') // dash forms fold to ASCII
        0x201c, 0x201d, 0x201f, 0x2033 -> append('"') // quote forms fold to ASCII
        else -> appendCodePoint(codePoint)
    }
}

/** Largest allowed gap in seconds between the file's and LRCLIB's duration. */
private const val DURATION_TOLERANCE_SECONDS = 2.0
