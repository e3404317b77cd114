package app.renlevo.android.model.librarydoctor

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.NoSuchAlgorithmException

object ArtworkReplacer {

    sealed class ArtworkException(message: String) : Exception(message) {
        data class RealImageThere(val name: String) : ArtworkException(name)
        data class PlaceholderTooBig(val name: String) : ArtworkException(name)
        data object NotAPicture : ArtworkException("not a picture")
    }

    /** Names of the entries in this folder; empty if it cannot be listed. */
    private fun Path.listFileNames(): List<String> = runCatching {
        // A folder that cannot be listed looks empty, so no placeholder check stops the
        // replacement.
        Files.list(this).use { stream -> stream.map { it.fileName.toString() }.toList() }
    }.getOrDefault(emptyList())

    /**
     * Writes a brand-new file — it must not exist yet (CREATE_NEW) — and forces the bytes to disk.
     * A file created here but not fully written is deleted again.
     */
    @Throws(IOException::class)
    private fun Path.writeNewFile(bytes: ByteArray) {
        val opened = FileChannel.open(this, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
        try {
            opened.use { channel ->
                val buffer = ByteBuffer.wrap(bytes)

                // A single write may take only part of the buffer.
                while (buffer.hasRemaining()) channel.write(buffer)

                // Flushes both content and metadata to the device before the channel closes.
                channel.force(true)
            }
        } catch (writeError: Exception) {
            runCatching { Files.deleteIfExists(this) }
            throw writeError
        }
    }

    /**
     * Writes the image as artist.jpg into the folder and removes the placeholder
     * images found there. Any other image there stops the replacement, so no real
     * image is deleted. Returns the record needed to put the placeholders back later.
     */
    @Throws(
        ArtworkException.NotAPicture::class,
        ArtworkException.PlaceholderTooBig::class,
        ArtworkException.RealImageThere::class,
        IOException::class,
        NoSuchAlgorithmException::class,
    )
    fun replaceArtwork(
        folder: Path,
        image: ByteArray,
        /** file name → sha256 hex of a known placeholder image */
        placeholderHashes: Map<String, String>,
        dimension: (ByteArray) -> IntArray?,
        /**
         * Called with the restore record before any file is deleted or written;
         * if it throws, nothing has been changed.
         */
        persistRecord: (ArtworkRecord) -> Unit,
    ): ArtworkRecord {
        if (DeezerApi.isValidJpegCover(image, dimension).not())
        {
            throw ArtworkException.NotAPicture
        }

        val replaced = mutableListOf<ReplacedFile>()

        // Every artist image must be a known placeholder before anything changes. Natural sort
        // fixes the order of the record.
        for (name in folder.listFileNames().filter(ArtworkFinder::isArtistImage).let(ArtworkFinder::sortNaturally)) {
            val expected = placeholderHashes[name]
                ?: throw ArtworkException.RealImageThere(name)

            // A file that cannot be read is treated as a real image.
            val data = runCatching { Files.readAllBytes(folder.resolve(name)) }.getOrNull()

            // Only a known placeholder may be replaced; anything else is a real image.
            if (data == null || LyricsMatcher.sha256Hex(data) != expected) {
                throw ArtworkException.RealImageThere(name)
            }

            // Placeholder bytes are kept in the record, so each one is limited to 2,000,000 bytes.
            // The hash check runs first.
            if (data.size > 2_000_000) {
                throw ArtworkException.PlaceholderTooBig(name)
            }

            replaced += ReplacedFile(name = name, data = data)
        }

        val record = ArtworkRecord(
            byteCount = image.size,
            sha256 = LyricsMatcher.sha256Hex(image),
            replaced = replaced,
        )
        // Persisted before any delete or write, so the placeholders can still be restored if the
        // steps below never finish.
        persistRecord(record)

        // Placeholders already deleted are written back if anything below fails.
        val deletedAlready = mutableListOf<ReplacedFile>()

        try {
            replaced.forEach { victim ->
                Files.delete(folder.resolve(victim.name))
                // Added only after its delete succeeds, so the rollback rewrites only files that
                // are really gone.
                deletedAlready += victim
            }

            // CREATE_NEW fails if artist.jpg is already there. The catch below then restores the
            // deleted placeholders.
            folder.resolve("artist.jpg").writeNewFile(image)
        } catch (storageError: Exception) {
            // Write-back errors are ignored so that the original storage error is the one
            // rethrown.
            deletedAlready.forEach { victim ->
                runCatching { folder.resolve(victim.name).writeNewFile(victim.data) }
            }
            throw storageError
        }

        return record
    }

    /**
     * Removes the artist.jpg written by [replaceArtwork] and puts the placeholders
     * back, but only if the file is still exactly the one recorded. Otherwise it is
     * left as it is.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun removeIfUnchanged(
        folder: Path,
        record: ArtworkRecord,
        /** Called before artist.jpg is deleted; if it throws, nothing is deleted. */
        beforeDeletion: () -> Unit
    ): ArtworkState {
        val coverPath = folder.resolve("artist.jpg")

        if (!Files.exists(coverPath)) return ArtworkState.MISSING

        val cover = Files.readAllBytes(coverPath)

        // The size is compared first, which is cheaper than hashing.
        if (cover.size != record.byteCount || LyricsMatcher.sha256Hex(cover) != record.sha256) {
            return ArtworkState.CHANGED_SINCE
        }

        beforeDeletion()

        Files.delete(coverPath)

        // CREATE_NEW leaves any file that already has a placeholder's name in place; such failures
        // are skipped.
        record.replaced.forEach { victim ->
            runCatching { folder.resolve(victim.name).writeNewFile(victim.data) }
        }

        return ArtworkState.REMOVE
    }

    /** A placeholder file removed by [replaceArtwork]: its name in the folder and its bytes. */
    class ReplacedFile(val name: String, val data: ByteArray) {

        /**
         * Compares the bytes by content; ByteArray equals compares references.
         */
        override fun equals(other: Any?) =
            other is ReplacedFile
                    && other.name == name
                    && other.data.contentEquals(data)

        override fun hashCode() = 31 * name.hashCode() + data.contentHashCode()

        override fun toString() = "ReplacedFile($name, ${data.size} bytes)"
    }

    data class ArtworkRecord(
        val byteCount: Int,
        val sha256: String,
        val replaced: List<ReplacedFile>,
    ) {
        override fun toString() = "Record(byteCount=$byteCount, sha256=$sha256, replaced=$replaced)"
    }
}
