package app.renlevo.android.model.librarydoctor

import app.renlevo.android.model.Lyrics
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.NoSuchAlgorithmException
import kotlin.io.path.exists
import kotlin.io.path.readBytes

/**
 * File-name checks for placing a `.lrc` beside a song, and the
 * read-verify-write steps shared by `.lrc` removal and replacement.
 *
 * The file operations all follow one shape:
 *
 * 1. re-read the file as it is on disk now
 * 2. compare with the version you expect to have
 * 3. act only if they match
 */
object FileChecker {

    /**
     * Decides what placing a `.lrc` for [fileName] among [existingNames] would do:
     * blocked by another lyrics file with the same stem, replace an existing `.lrc`,
     * collide with one that differs only in letter case, or create a new one.
     */
    fun checkFileName(fileName: String, existingNames: List<String>): FileCheck {
        // Only the last extension is cut, so "a.b.flac" gives the stem "a.b".
        val stem = stripExtension(fileName)

        // Any sidecar with the same stem blocks the new `.lrc`, whatever its letter case.
        for (extension in sidecarExtensions) {
            // Sidecars are checked before the `.lrc` itself, so a sidecar blocks the new `.lrc`
            // even when an exact `.lrc` also exists.
            val candidate = "$stem$extension".lowercase()
            existingNames
                .firstOrNull { it.lowercase() == candidate }
                ?.let { return FileCheck.BlockedBy(it) }
        }

        val lrcName = LyricsMatcher.toLrcFileName(fileName)
        // The exact-name check must come before the case-insensitive one, or an exact match would
        // be reported as DifferentCase.
        if (lrcName in existingNames)
            return FileCheck.Replace(lrcName)

        // A `.lrc` that differs only in letter case.
        existingNames
            .firstOrNull { it.lowercase() == lrcName.lowercase() }
            ?.let { return FileCheck.DifferentCase(it) }

        return FileCheck.Create
    }

    /**
     * Whether a `.lrc` can be added for [fileName]: only when [enabled] and no
     * lyrics file with the same stem (in any letter case) is among [existingNames].
     */
    fun canAddLrc(enabled: Boolean, fileName: String, existingNames: List<String>): Boolean {
        if (!enabled)
            return false

        val target = stripExtension(fileName).lowercase()
        // This list also includes `.lrc`, `.srt` and `.txt`, so an existing `.lrc` in any letter
        // case rules out adding, unlike checkFileName, which reports Replace for it.
        return lyricsExtensions
            .map { "$target$it" }
            .none { sidecar -> existingNames.any { it.lowercase() == sidecar } }
    }

    fun stripExtension(fileName: String): String {
        // A leading dot gives an empty stem, so ".lrc" strips to "".
        val dot = fileName.lastIndexOf('.')
        return if (dot < 0) fileName else fileName.substring(0, dot)
    }

    /**
     * A lyric's lines from plain text: per line, strips leading `[tags]` and
     * whitespace, removes `<inline>` tags and normalizes what is left for
     * matching. Blank lines drop out.
     */
    fun splitLyricLines(text: String): List<String> =
        text.split("\r\n", "\n", "\r")
            .mapNotNull { line ->
                var working = line.trimStart()

                // Strips any number of leading tags, so "[00:12.00][00:15.00] Hi" keeps "Hi". An
                // unclosed "[" stops stripping and is kept.
                while (working.startsWith("[")) {
                    val end = working.indexOf(']')
                    if (end < 0) break

                    working = working.substring(end + 1).trimStart()
                }

                stripTags(working)
                    .takeIf { it.isNotEmpty() }
            }

    /**
     * True when both texts split into the same lyric lines.
     * Texts without any lyric lines never match anything.
     */
    fun sameLyricLines(text: String, other: String): Boolean {
        val linesA = splitLyricLines(text)
        // Without the emptiness check, two texts with no lyric lines would compare equal.
        return linesA.isNotEmpty() && linesA == splitLyricLines(other)
    }

    /**
     * True when [text] splits into the same non-empty lyric lines as the
     * text of [lyrics]'s lines.
     */
    fun matchesLyrics(text: String, lyrics: Lyrics?): Boolean {
        if (lyrics == null) return false

        // Blank lines drop out on both sides.
        val fromMeta = lyrics.lines
            .map { stripTags(it.text) }
            .filter { it.isNotEmpty() }

        val fromFile = splitLyricLines(text)

        // As in sameLyricLines, an empty file never matches, even when the metadata is empty too.
        return fromFile.isNotEmpty() && fromMeta == fromFile
    }

    /**
     * Removes `<...>` inline tags, then normalizes what is left for matching.
     */
    fun stripTags(line: String): String {
        var strip = StringBuilder()
        var inTag = false
        for (c in line) {
            // An unclosed "<" drops the rest of the line, while a stray ">" outside a tag is kept.
            // For example, "a<00:01>b" gives "ab".
            if (c == '<') inTag = true else if (inTag) {
                if (c == '>') inTag = false
            } else strip.append(c)
        }
        return LyricsMatcher.normalizeForMatch(strip.toString())
    }

    /**
     * Replaces the `.lrc` at [path] with [newText], but only if it still contains
     * [previousContents] and nothing else.
     *
     * [path] must be the sibling of [newPath] named like its `.lrc` (the
     * extension swapped). [onReplace] is called with the replacement **before**
     * the write, so an error thrown there aborts the write.
     *
     * @throws ReplaceException with the reason the replacement was declined
     */
    fun replaceLyricsFile(path: Path, newText: String, newPath: Path, previousContents: ByteArray, onReplace: (LyricsWriteRecord) -> Unit): LyricsWriteRecord {
        // Both paths are normalized so that forms like "dir/./x" and "dir/x" compare equal. The
        // check rejects newPath itself, another directory, or any other name.
        val target = path.toAbsolutePath().normalize()
        val attacher = newPath.toAbsolutePath().normalize()
        if (target == attacher || target.parent != attacher.parent
            || target.fileName.toString() != LyricsMatcher.toLrcFileName(attacher.fileName.toString())
        ) {
            throw ReplaceException(ReplaceException.Reason.NOT_A_LYRICS_FILE)
        }

        // An unreadable or missing file counts as changed since it was read.
        val current = runCatching { path.readBytes() }.getOrNull()

        if (current == null || !current.contentEquals(previousContents))
            throw ReplaceException(ReplaceException.Reason.CHANGED_SINCE_READ)

        val newContents = LyricsMatcher.toLrcBytes(newText)
        val replacement = LyricsWriteRecord.fromChangedBytes(newContents, previousContents)

        onReplace(replacement)
        writeBytes(path, newContents)

        return replacement
    }

    /**
     * Thrown by [replaceLyricsFile] with the reason the replacement was declined.
     */
    class ReplaceException(val reason: Reason) : Exception(reason.name) {
        enum class Reason {
            NOT_A_LYRICS_FILE,
            CHANGED_SINCE_READ
        }
    }

    /**
     * Performs the verdict of [LyricsMatcher.verdictFor] for [record] on the `.lrc` at [path]:
     * - [REMOVE][ArtworkState.REMOVE] -> calls [onRemove], then writes back the previous contents, or removes the file if there were none
     * - [CHANGED_SINCE][ArtworkState.CHANGED_SINCE] or [MISSING][ArtworkState.MISSING] -> leaves the file alone and says so
     *
     * A file not ending in `.lrc` is left alone as [WriteErrors.CHANGED_SINCE].
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun applyVerdict(path: Path, record: LyricsWriteRecord, onRemove: () -> Unit): WriteErrors {
        // The case-insensitive check accepts ".LRC" as well.
        if (!path.fileName.toString().lowercase().endsWith(".lrc")) {
            return WriteErrors.CHANGED_SINCE
        }

        // An absent file is passed to verdictFor as null.
        val current = if (path.exists()) path.readBytes() else null
        return when (LyricsMatcher.verdictFor(current, record)) {
            ArtworkState.CHANGED_SINCE -> WriteErrors.CHANGED_SINCE
            ArtworkState.MISSING -> WriteErrors.MISSING
            ArtworkState.REMOVE -> {
                // If onRemove throws, the file is left untouched.
                onRemove()

                val previousContents = record.previousContents

                // Null previous contents means the file did not exist before the write, so it is
                // deleted rather than restored.
                if (previousContents != null) {
                    writeBytes(path, previousContents)
                    WriteErrors.PUT_BACK
                } else {
                    Files.delete(path)
                    WriteErrors.REMOVED
                }
            }
        }
    }

    /**
     * Overwrites the file in place and forces it to disk.
     */
    @Throws(IOException::class)
    private fun writeBytes(path: Path, bytes: ByteArray) {
        // Without CREATE, a file deleted since it was read makes open throw instead of being
        // recreated.
        FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { channel ->
            val buffer = ByteBuffer.wrap(bytes)
            // A single write may not consume the whole buffer, so it loops until nothing remains.
            while (buffer.hasRemaining()) {
                channel.write(buffer)
            }
            // Passing true forces both the contents and the file metadata to storage.
            channel.force(true)
        }
    }

    /**
     * Sidecar extensions that block a new `.lrc`, compared case-insensitively.
     */
    private val sidecarExtensions = listOf(".ttml", ".yaml", ".yml", ".elrc")

    /**
     * Every extension checked for an existing lyrics file beside the song.
     */
    private val lyricsExtensions = listOf(".ttml", ".yaml", ".yml", ".elrc", ".lrc", ".srt", ".txt")
}
