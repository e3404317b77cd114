package app.renlevo.android.model.librarydoctor

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.NoSuchAlgorithmException
import java.text.Normalizer

/**
 * Creates the cover file the library doctor writes, and removes it again.
 *
 * Creation is one-shot: an existing file is never overwritten. The backup handed to the caller is
 * made with `created = true`.
 */
object CoverFiles {

  /** Why creating a cover file cannot go ahead. */
  enum class Reason {
    /** The cover file, or another cover image, is already in the folder. */
    ALREADY_THERE,

    /** The path is not `cover.jpg` / `cover.png`, or the bytes don't match that format. */
    NOT_A_COVER_FILE,

    /** The folder holds audio files that aren't among the given tracks. */
    FOLDER_HOLDS_OTHER_SONGS
  }

  class CoverException(val reason: Reason) : Exception(reason.name)

  /** Base names a cover image goes by. */
  private val COVER_NAMES = setOf("cover", "folder", "front")

  private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")

  /** Audio extensions counted when checking a folder for other songs. */
  private val AUDIO_EXTENSIONS = setOf(
    "mp3", "flac",
    "m4a", "m4b", "m4p", "mp4", "aac", "alac",
    "ogg", "oga", "opus", "spx",
    "wav", "wave",
    "aif", "aiff", "aifc",
    "ape", "wv", "mpc", "mp+", "tta", "wma",
    "dsf", "dff",
    "mka", "shn", "tak", "webm"
  )

  private val String.extension: String
    get() {
      val dot = lastIndexOf('.')
      // A leading dot or no dot yields no extension: ".jpg" and "cover" both give "", while
      // "a.b.mp3" gives "mp3".
      return if (dot <= 0) "" else substring(dot + 1)
    }

  private val String.baseName: String
    get() {
      val dot = lastIndexOf('.')
      return if (dot <= 0) this else substring(0, dot)
    }

  /** True when the folder already holds a recognised cover image. */
  fun hasCoverImage(names: List<String>): Boolean =
    names.any { name ->
      val lower = name.lowercase()
      lower.baseName in COVER_NAMES && lower.extension in IMAGE_EXTENSIONS
    }

  /**
   * True when every audio file in [names] is one of [tracks], compared NFC-normalised and
   * case-insensitively.
   */
  fun holdsNoOtherSongs(tracks: List<String>, names: List<String>): Boolean {
    val described = tracks.map { it.nfcLowercase() }.toSet()
    // An empty or failed listing passes, and names without an audio extension are ignored. Tracks
    // must match whole file names, so "Song.MP3" matches "song.mp3".
    return names.all { name ->
      name.extension.lowercase() !in AUDIO_EXTENSIONS || name.nfcLowercase() in described
    }
  }

  private fun String.nfcLowercase(): String =
    Normalizer.normalize(this, Normalizer.Form.NFC).lowercase()

  /**
   * True when [path] is named `cover.jpg` or `cover.png` and, if [bytes] are given, they are an
   * image of the matching type.
   */
  fun isCoverFile(path: Path, bytes: ByteArray?): Boolean {
    val file = path.fileName?.toString() ?: return false
    // Matched exactly and case-sensitively, so "Cover.JPG" or "cover.jpeg" is refused.
    if (file != "cover.jpg" && file != "cover.png") return false
    if (bytes == null) return true
    val expected = if (file == "cover.png") "image/png" else "image/jpeg"
    return CoverArtFetcher.detectImageMime(bytes) == expected
  }

  /**
   * Creates the cover file at [path] from [bytes].
   *
   * [onCreated] receives the backup before anything is written; the same backup is returned.
   */
  @Throws(CoverException::class, IOException::class, NoSuchAlgorithmException::class)
  fun createCover(
    path: Path,
    bytes: ByteArray,
    tracks: List<String>,
    onCreated: (CoverBackup) -> Unit
  ): CoverBackup {
    if (!isCoverFile(path, bytes)) throw CoverException(Reason.NOT_A_COVER_FILE)

    // A listing that fails counts as an empty folder.
    val existing = runCatching { Files.list(path.toAbsolutePath().normalize().parent).use { stream ->
      stream.map { it.fileName.toString() }.toList()
    } }.getOrDefault(emptyList())

    // hasCoverImage is broader than isCoverFile, so an existing folder.webp or COVER.jpeg also
    // blocks creation.
    if (Files.exists(path) || hasCoverImage(existing)) {
      throw CoverException(Reason.ALREADY_THERE)
    }
    if (!holdsNoOtherSongs(tracks, existing)) throw CoverException(Reason.FOLDER_HOLDS_OTHER_SONGS)

    val backup = CoverBackup.fromBytes(bytes, created = true)
    // The caller holds the backup before any byte is written, so it already has it even if the
    // write below throws.
    onCreated(backup)

    try {
      // CREATE_NEW fails if the file exists, so nothing already there is overwritten.
      FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE).use { channel ->
        val buffer = ByteBuffer.wrap(bytes)
        // A channel write may take only part of the buffer, so this loops until the buffer is
        // drained.
        while (buffer.hasRemaining()) channel.write(buffer)
        // Content and metadata reach storage before the backup is returned.
        channel.force(true)
      }
      return backup
    } catch (e: FileAlreadyExistsException) {
      // A file that appeared after the exists check is reported like one found beforehand.
      throw CoverException(Reason.ALREADY_THERE)
    }
  }

  /**
   * Judges the cover file at [path] against [backup] and deletes it, after calling [onRemove], when
   * the verdict is [ArtworkState.REMOVE]. Returns the verdict.
   */
  @Throws(IOException::class, NoSuchAlgorithmException::class)
  fun refreshCover(path: Path, backup: CoverBackup, onRemove: () -> Unit): ArtworkState {
    // Refused before reading: only a cover file name may be deleted.
    if (!isCoverFile(path, null)) return ArtworkState.CHANGED_SINCE
    // A missing file is judged as null rather than failing.
    val current = if (Files.exists(path)) Files.readAllBytes(path) else null
    val state = LyricsMatcher.verdictFor(current, backup)
    if (state != ArtworkState.REMOVE) return state
    // onRemove runs first, so it has already run even if the delete then throws.
    onRemove()
    Files.delete(path)
    return ArtworkState.REMOVE
  }
}
