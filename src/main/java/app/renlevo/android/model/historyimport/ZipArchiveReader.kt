package app.renlevo.android.model.historyimport

import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.zip.ZipFile

/**
 * Reads entries out of a ZIP file through the platform [ZipFile].
 */
object ZipArchiveReader {
    /** Maximum number of bytes read from a single entry. */
    private const val MAX_ENTRY_BYTES: Long = 256L * 1024 * 1024

    /**
     * Streams the selected entries (chosen by [selectEntry]) into [onEntry].
     * [onEntry] must consume the stream within the call. Throws
     * [NotZipException], [SplitZipException] or [DamagedZipException] for
     * unusable input.
     */
    fun readEntries(
        file: File,
        selectEntry: (String) -> Boolean,
        onEntry: (name: String, input: InputStream) -> Unit,
    ) {
        // The file must start with a local-file-header or
        // end-of-central-directory signature.
        val startsWithZipSignature = try {
            // Buffered so hasZipSignature can mark and reset. An unreadable file is reported as
            // not a ZIP.
            file.inputStream().buffered().use { it.hasZipSignature() }
        } catch (_: IOException) {
            throw NotZipException()
        }
        if (!startsWithZipSignature) throw NotZipException()

        // Split archives are rejected up front.
        checkNotSplit(file)

        // Once the signature check has passed, an open failure means a damaged archive.
        val zip = try {
            ZipFile(file)
        } catch (e: IOException) {
            throw DamagedZipException(e)
        }
        zip.use { archive ->
            try {
                val entries = archive.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    if (entry.isDirectory) continue
                    if (!selectEntry(entry.name)) continue
                    // The entry stream is closed here when onEntry returns, so onEntry must not
                    // keep it.
                    archive.getInputStream(entry).use { input ->
                        onEntry(entry.name, LimitedInputStream(input, MAX_ENTRY_BYTES))
                    }
                }
            } catch (e: DamagedZipException) {
                // Rethrown unchanged; otherwise the IOException handler below would wrap the
                // size-limit error again.
                throw e
            } catch (e: IOException) {
                // EOFException (truncated entry body) and zip-format errors.
                throw DamagedZipException(e)
            } catch (e: IllegalArgumentException) {
                // Malformed entry data can surface as an argument error.
                throw DamagedZipException(e)
            }
        }
    }

    /**
     * Rejects a split archive: both disk-number fields of the
     * end-of-central-directory record must be 0 or 0xFFFF, and a ZIP64
     * locator must not report more than one disk.
     */
    private fun checkNotSplit(file: File) {
        RandomAccessFile(file, "r").use { disk ->
            val length = disk.length()
            if (length < 22) return // too short to carry an EOCD
            // The EOCD is 22 bytes plus a comment of at most 65535 bytes, so it lies within this
            // tail.
            val tailSize = minOf(length, 22L + 65535)
            val tail = ByteArray(tailSize.toInt())
            disk.seek(length - tail.size)
            disk.readFully(tail)
            var eocd = tail.size - 22
            // Scans backwards, so the signature closest to the end wins.
            while (eocd >= 0 && readUnsignedInt(tail, eocd) != 0x06054b50L) eocd--
            if (eocd < 0) return // no EOCD found
            // Offsets 4 and 6 hold this disk's number and the central directory's disk. 0xFFFF
            // defers to the ZIP64 record.
            val diskNumber = readUnsignedShort(tail, eocd + 4)
            val cdDisk = readUnsignedShort(tail, eocd + 6)
            if ((diskNumber != 0 && diskNumber != 0xFFFF) ||
                (cdDisk != 0 && cdDisk != 0xFFFF)) {
                throw SplitZipException()
            }
            // ZIP64 locator: a total disk count above one means a split archive.
            val locatorPos = length - tail.size + eocd - 20
            if (locatorPos < 0) return
            val locator = ByteArray(20)
            disk.seek(locatorPos)
            disk.readFully(locator)
            if (readUnsignedInt(locator, 0) == 0x07064b50L &&
                readUnsignedInt(locator, 16) > 1L) {
                throw SplitZipException()
            }
        }
    }

    /**
     * Little-endian, as all ZIP header fields are.
     */
    private fun readUnsignedShort(bytes: ByteArray, pos: Int): Int =
        (bytes[pos].toInt() and 0xFF) or ((bytes[pos + 1].toInt() and 0xFF) shl 8)

    private fun readUnsignedInt(bytes: ByteArray, pos: Int): Long =
        readUnsignedShort(bytes, pos).toLong() or
            (readUnsignedShort(bytes, pos + 2).toLong() shl 16)

    private fun InputStream.hasZipSignature(): Boolean {
        // Needs a mark-supporting stream; reset puts the four bytes back.
        mark(4)
        val header = ByteArray(4)
        var filled = 0
        while (filled < 4) {
            val n = read(header, filled, 4 - filled)
            if (n < 0) break
            filled += n
        }
        reset()
        // Accepts "PK\3\4" (a local file header) or "PK\5\6" (an EOCD first, as in an empty
        // archive).
        return filled >= 4 && header[0] == 'P'.code.toByte() && header[1] == 'K'.code.toByte() &&
            ((header[2] == 3.toByte() && header[3] == 4.toByte()) ||
                (header[2] == 5.toByte() && header[3] == 6.toByte()))
    }

    /** Caps the number of bytes read from a single entry. */
    private class LimitedInputStream(
        input: InputStream,
        private val limit: Long,
    ) : FilterInputStream(input) {
        private var bytesRead = 0L

        override fun read(): Int {
            val value = super.read()
            if (value >= 0) countBytes(1)
            return value
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            val count = super.read(buffer, offset, length)
            if (count > 0) countBytes(count.toLong())
            return count
        }

        override fun close() {
            // The underlying entry stream is closed by readEntries.
        }

        private fun countBytes(count: Long) {
            bytesRead += count
            // Going past the 256 MiB cap throws mid-read, and readEntries passes it on unwrapped.
            if (bytesRead > limit) throw DamagedZipException()
        }
    }

    /** The file is not a ZIP archive at all. */
    class NotZipException : IOException("not a ZIP archive")

    /** The archive is damaged and could not be read in full. */
    class DamagedZipException(cause: Throwable? = null) : IOException("damaged ZIP archive", cause)

    /** The ZIP is a split/spanned archive, which is unsupported. */
    class SplitZipException : IOException("split ZIP archive")
}
