/*
 * Resolves each track's stored path under a library root, probes every found file's format and
 * tags, and then inspects each folder that holds a found track for cover-image files. `scanTracks`
 * drives the work. For each track it calls `PathMatcher.resolveAny` with `fileExists` and
 * `listDirectory` as file-system callbacks, then `analyzeTrack` and, if asked,
 * `readFileAttributes`. `relativePath` turns every file and folder into a forward-slash key
 * relative to the root. `tagMappings` is built once when the object initialises and is shared by
 * every `analyzeTrack` call.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.Track
import app.renlevo.android.model.librarydoctor.AudioFormat
import app.renlevo.android.model.librarydoctor.AudioTagField
import app.renlevo.android.model.librarydoctor.FileStats
import app.renlevo.android.model.librarydoctor.FileTags
import app.renlevo.android.model.librarydoctor.FlacStreamInfo
import app.renlevo.android.model.librarydoctor.LibraryDoctorFolderImage
import app.renlevo.android.model.librarydoctor.LibraryDoctorRepair
import app.renlevo.android.model.librarydoctor.PathMatcher
import app.renlevo.android.model.librarydoctor.ProbeResult
import app.renlevo.desktop.librarydoctor.AudioFormat as DesktopAudioFormat
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest

/**
 * Scans tracks on disk: probes file headers and tags, gathers folder-level artwork,
 * and collects file stats.
 */
object TrackScanner {

    /** Folder-cover base names (without extension). */
    private val coverBaseNames = setOf("cover", "folder", "front")

    /** Image extensions accepted for folder covers. */
    private val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")

    // Map Desktop TagField → Android AudioTagField by serial name.
    private val tagMappings: Map<TagField, AudioTagField> = run {
        // An enum serializer's element i is entry i, so indexing the descriptor by ordinal yields
        // each `TagField` entry's serial name.
        val descriptor = TagField.serializer().descriptor
        TagField.entries.mapNotNull { tag ->
            val name = descriptor.getElementName(tag.ordinal)
            // A `TagField` whose serial name matches no `AudioTagField` key is dropped, so that
            // field never reaches `FileTags.tags`.
            val android = AudioTagField.entries.firstOrNull { it.key == name }
                ?: return@mapNotNull null
            tag to android
        }.toMap()
    }

    /**
     * A completed scan: each track's probe result and resolved path, the folder-level
     * cover images and listings, and optional file stats. Per-track data is keyed by
     * track id.
     */
    class ScanResult(
        val outcomes: Map<String, ProbeResult>,
        val paths: Map<String, Path>,
        val folderImages: List<LibraryDoctorFolderImage>,
        private val root: Path,
        val folderListings: Map<String, List<String>>,
        val facts: Map<String, FileStats>,
    )

    fun scanTracks(
        tracks: List<Track>,
        libraryRoot: Path,
        mappedTrackPaths: Map<String, String>,
        includeFacts: Boolean,
    ): ScanResult {
        /**
         * These maps keep the order of the incoming tracks. A repeated track id overwrites the
         * earlier value but keeps the first position.
         */
        val outcomes = LinkedHashMap<String, ProbeResult>()
        val pathById = LinkedHashMap<String, Path>()
        val facts = LinkedHashMap<String, FileStats>()
        /**
         * A sorted set makes a folder shared by many tracks get listed only once, in lexicographic
         * string order.
         */
        val dirs = sortedSetOf<String>()
        val targetRoot = libraryRoot.toString()

        for (track in tracks) {
            // The mapped path goes first and the track's own path second. With no mapping, both
            // candidates are the same string.
            val mappedPath = mappedTrackPaths[track.id] ?: track.path
            val resolved = PathMatcher.resolveAny(
                relativePaths = listOf(mappedPath, track.path),
                musicDir = targetRoot,
                predicate = ::fileExists,
                list = ::listDirectory,
            )
            // Unresolved tracks get no path, no stats and no folder entry, only the `NotFound`
            // outcome.
            if (resolved == null) {
                outcomes[track.id] = ProbeResult.NotFound
                continue
            }
            val file = Paths.get(resolved)
            pathById[track.id] = file
            // A path with no parent contributes no folder to scan.
            file.parent?.let { dirs.add(it.toString()) }
            // `analyzeTrack` turns failures into a `ProbeResult`, so one bad file does not stop
            // the loop.
            outcomes[track.id] = analyzeTrack(track.id, file, libraryRoot)
            if (includeFacts) {
                facts[track.id] = readFileAttributes(file)
            }
        }

        val images = mutableListOf<LibraryDoctorFolderImage>()
        val listings = mutableMapOf<String, List<String>>()
        for (dir in dirs) {
            val dirPath = Paths.get(dir)
            // A folder that cannot be listed still gets an entry, with an empty listing.
            val entries = listFileNames(dirPath).orEmpty().sorted()
            // A folder outside the library root is keyed by its own name only.
            listings[relativePath(Paths.get(dir), libraryRoot)] = entries
            for (entry in entries) {
                val lower = entry.lowercase()
                val dot = lower.lastIndexOf('.')
                // This skips names with no dot and names whose only dot is the first character,
                // such as ".jpg".
                if (dot <= 0) continue
                val base = lower.substring(0, dot)
                // Matching is case-insensitive on the full base name. "Cover.JPG" gives base
                // "cover" and extension "jpg" and is accepted, while "cover.back.jpg" gives base
                // "cover.back" and is rejected.
                if (base !in coverBaseNames) continue
                val ext = lower.substring(dot + 1)
                if (ext !in imageExtensions) continue
                val imagePath = Paths.get(dir).resolve(entry)
                // The MIME type is worked out from the entry's original-case name.
                images += LibraryDoctorFolderImage(
                    relativePath = relativePath(imagePath, libraryRoot),
                    mimeType = LibraryDoctorRepair.mimeTypeForFile(entry),
                )
            }
        }

        return ScanResult(outcomes, pathById, images, libraryRoot, listings, facts)
    }

    /**
     * Each stat is null when the attributes cannot be read, and `fileId` is also null when the
     * platform gives no file key.
     */
    fun readFileAttributes(file: Path): FileStats {
        val attributes = runCatching {
            Files.readAttributes(file, BasicFileAttributes::class.java)
        }.getOrNull()
        val ext = file.fileName.toString().substringAfterLast('.', "")
        // For FLAC files, parse the STREAMINFO from the first 42 bytes of the file.
        val flacStreamInfo = if (ext.equals("flac", ignoreCase = true)) {
            // 42 bytes cover the 4-byte "fLaC" marker, the 4-byte metadata block header and the
            // 34-byte STREAMINFO body. Any read or parse failure yields null.
            runCatching { FlacStreamInfo.parse(AudioFormatDetector.readProbeHead(file, 42)) }
                .getOrNull()
        } else {
            null
        }
        return FileStats(
            fileSizeBytes = attributes?.size(),
            lastModifiedMillis = attributes?.lastModifiedTime()?.toMillis(),
            fileId = attributes?.fileKey()?.toString(),
            flacStreamInfo = flacStreamInfo,
        )
    }

    /**
     * Classifies one track by header, then reads its tags for a known format.
     * Returns a defined [ProbeResult] (Read, Unsupported, or Unreadable) rather
     * than letting an exception escape.
     */
    fun analyzeTrack(trackId: String, file: Path, libraryRoot: Path): ProbeResult {
        // The extension is taken before the `try` so the `Unsupported` branches can report it.
        // "track" gives "" and "Song.MP3" gives "mp3".
        val extension = file.fileName.toString().substringAfterLast('.', "").lowercase()
        return try {
            val format = AudioTagWriter.detectFormat(file)
            val fileTags = AudioTagWriter.readTags(file)
            val folderImage = AudioTagWriter.readCoverArt(file)
            val audioFormat = toAudioFormat(format)
            // The release-date atom is read only for M4A files and is null for every other format.
            val releaseDate = if (audioFormat == AudioFormat.M4A) {
                AudioTagWriter.readReleaseDate(file)
            } else {
                null
            }
            // This failure is caught on its own, so it gives a null timestamp instead of turning
            // the probe into `Unreadable`.
            val modifiedAt = runCatching { Files.getLastModifiedTime(file).toMillis() }.getOrNull()
            val relativePath = relativePath(file, libraryRoot)
            // `pictureCount` is 0 and the cover fields are null when `readCoverArt` returns
            // nothing. The fingerprint is the lowercase hex SHA-256 of the embedded image bytes.
            ProbeResult.Read(
                FileTags(
                    trackId = trackId,
                    relativePath = relativePath,
                    format = audioFormat,
                    tags = fileTags.mapNotNull { (field, value) ->
                        tagMappings[field]?.let { it to value }
                    }.toMap(),
                    pictureCount = folderImage?.pictureCount ?: 0,
                    coverFingerprint = folderImage?.imageData?.let(::sha256Hex),
                    coverMimeType = folderImage?.mimeType,
                    releaseDateAtomAsRead = releaseDate,
                    modifiedMillis = modifiedAt,
                ),
            )
        } catch (e: TagWriteException.UnwritableKind) {
            // The specific tag-writer exceptions are caught before the general `Exception`, so
            // they map to `Unsupported` instead of `Unreadable`.
            ProbeResult.Unsupported(extension, e.kind)
        } catch (e: TagWriteException.UnsupportedFileType) {
            ProbeResult.Unsupported(extension)
        } catch (e: Exception) {
            // An exception with no message is reported by its class's simple name.
            ProbeResult.Unreadable(e.message ?: e::class.java.simpleName)
        }
    }

    /**
     * The `when` has no `else`, so a new desktop format stops compilation until it is mapped here.
     */
    fun toAudioFormat(format: DesktopAudioFormat): AudioFormat =
        when (format) {
            DesktopAudioFormat.FLAC -> AudioFormat.FLAC
            DesktopAudioFormat.MP3 -> AudioFormat.MP3
            DesktopAudioFormat.M4A -> AudioFormat.M4A
            DesktopAudioFormat.OGG_VORBIS -> AudioFormat.OGG_VORBIS
            DesktopAudioFormat.OPUS -> AudioFormat.OPUS
            DesktopAudioFormat.SPEEX -> AudioFormat.SPEEX
            DesktopAudioFormat.WAV -> AudioFormat.WAV
            DesktopAudioFormat.AIFF -> AudioFormat.AIFF
            DesktopAudioFormat.APE -> AudioFormat.APE
            DesktopAudioFormat.WAVPACK -> AudioFormat.WAVPACK
            DesktopAudioFormat.MUSEPACK -> AudioFormat.MUSEPACK
            DesktopAudioFormat.TRUE_AUDIO -> AudioFormat.TRUE_AUDIO
            DesktopAudioFormat.WMA -> AudioFormat.WMA
            DesktopAudioFormat.OGG_FLAC -> AudioFormat.OGG_FLAC
            DesktopAudioFormat.DSF -> AudioFormat.DSF
            DesktopAudioFormat.DSDIFF -> AudioFormat.DSDIFF
            DesktopAudioFormat.MATROSKA -> AudioFormat.MATROSKA
            DesktopAudioFormat.ADTS -> AudioFormat.ADTS
        }

    /**
     * Both paths are made absolute and normalised, and `startsWith` compares whole components, so
     * root "/music" does not match "/music2/a.mp3". For example, root /lib and file /lib/A/b.flac
     * give "A/b.flac", while /other/x.mp3 gives just "x.mp3".
     */
    fun relativePath(file: Path, libraryRoot: Path): String {
        val root = libraryRoot.toAbsolutePath().normalize()
        val normalized = file.toAbsolutePath().normalize()
        return if (normalized.startsWith(root)) {
            root.relativize(normalized).toString().replace('\\', '/')
        } else {
            normalized.fileName.toString()
        }
    }

    /**
     * `use` closes the directory stream. Any I/O or access failure yields null instead of
     * throwing.
     */
    private fun listFileNames(dir: Path): List<String>? = runCatching {
        Files.list(dir).use { stream ->
            stream.map { it.fileName.toString() }.toList()
        }
    }.getOrNull()

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // "%02x" renders each byte, negative ones included, as two unsigned hex digits, giving 64
        // characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * A malformed path string or a failed check counts as a missing file.
     */
    private fun fileExists(path: String): Boolean = runCatching { Files.exists(Paths.get(path)) }.getOrDefault(false)

    /**
     * Adapts `listFileNames` to the string-based callback that `PathMatcher` expects.
     */
    private fun listDirectory(path: String): List<String>? = listFileNames(Paths.get(path))
}
