package app.renlevo.desktop.librarydoctor

import java.io.ByteArrayOutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Content-sniffs an audio file's container/codec from its magic bytes, skipping
 * a leading ID3 tag where relevant, and computes [fingerprint], a SHA-256 hash
 * over the file's audio data only.
 */
object AudioFormatDetector {
    /**
     * Content-sniffs [head] (the first bytes of a file) rather than trusting
     * any extension. Recognizes FLAC, M4A, Ogg Vorbis, Opus, Speex, Ogg FLAC,
     * DSF, DSDIFF, Matroska/WebM, WAV, AIFF/AIFC, ID3-wrapped streams, APE,
     * WavPack, Musepack, TTA, WMA, ADTS AAC and MP3. Returns `null` when [head]
     * is shorter than 12 bytes or its content isn't recognized.
     */
    fun detectFormat(head: ByteArray): WriteTarget? {
        if (head.size < 12) return null

        return when {
            head.hasStringAt(0, "fLaC") -> formatHit(AudioFormat.FLAC)
            head.hasStringAt(4, "ftyp") -> formatHit(AudioFormat.M4A) // ISO BMFF
            head.hasStringAt(0, "OggS") && head.size > 27 -> head.oggSubstreamFormat()
            head.hasStringWithTrailingBytesAt(0, "DSD ", "\u001c\u0000\u0000\u0000\u0000\u0000\u0000\u0000") -> formatHit(AudioFormat.DSF)
            head.hasStringAt(0, "FRM8") && head.hasStringAt(12, "DSD ") -> formatHit(AudioFormat.DSDIFF)
            // EBML header ID, plus a DocType that actually names a Matroska/WebM
            // stream rather than any other EBML-based format.
            head.hasAnyBytesAt(0, EBML_MAGIC) -> {
                val docTypeWindow = head.copyOf(minOf(64, head.size))
                if (docTypeWindow.containsAscii("matroska") || docTypeWindow.containsAscii("webm")) {
                    formatHit(AudioFormat.MATROSKA)
                } else {
                    null
                }
            }
            // Requires the "WAVE" form type, so other RIFF forms (WebP, AVI)
            // are not taken for WAV.
            head.hasStringAt(0, "RIFF") && head.hasStringAt(8, "WAVE") -> formatHit(AudioFormat.WAV)
            head.hasStringAt(0, "FORM") &&
                (head.hasStringAt(8, "AIFF") || head.hasStringAt(8, "AIFC")) ->
                formatHit(AudioFormat.AIFF)
            else -> {
                // ID3-wrapped streams.
                detectId3Format(head)?.let { return it }

                // APE, WavPack, Musepack or TTA signature at the start of the file.
                head.codecAt(0)?.let { return formatHit(it) }
                // ASF/WMA: the 16-byte Header Object GUID.
                if (head.size >= 16 && head.hasBytesAt(0, ASF_HEADER_GUID)) {
                    return formatHit(AudioFormat.WMA)
                }
                when {
                    // 11-bit MPEG frame sync; a full 12-bit sync with layer bits 00
                    // marks ADTS AAC, anything else is taken for MP3.
                    head[0] == 0xFF.toByte() && ((head[1].toInt() and 0xFF) and 0xE0) == 0xE0 -> {
                        if (((head[1].toInt() and 0xFF) and 0xF6) == 0xF0) {
                            formatHit(AudioFormat.ADTS)
                        } else {
                            formatHit(AudioFormat.MP3)
                        }
                    }
                    else -> null
                }
            }
        }
    }

    /**
     * Recognizes an APE, WavPack, Musepack or TTA signature at [offset].
     * Returns `null` for any other content.
     */
    private fun ByteArray.codecAt(offset: Int): AudioFormat? = when {
        hasStringAt(offset, "MAC ") -> AudioFormat.APE
        hasStringAt(offset, "wvpk") -> AudioFormat.WAVPACK
        hasStringAt(offset, "MPCK") || hasStringAt(offset, "MP+") -> AudioFormat.MUSEPACK
        hasStringAt(offset, "TTA1") -> AudioFormat.TRUE_AUDIO
        else -> null
    }

    /**
     * Classifies [head] when it starts with an ID3v2 tag: by the signature
     * right after the tag, by an ADTS frame there, or as MP3 otherwise (also
     * when the tag's size is invalid). Returns `null` when [head] doesn't start
     * with an ID3v2 header.
     */
    private fun detectId3Format(head: ByteArray): WriteTarget? {
        if (
            head.size < 10 ||
            head[0] != 'I'.code.toByte() ||
            head[1] != 'D'.code.toByte() ||
            head[2] != '3'.code.toByte()
        ) {
            return null
        }
        val tagLength = id3TagLength(head, 0)
        return if (tagLength != null) {
            val innerCodec = head.codecAt(tagLength)
            if (innerCodec != null) {
                WriteTarget.Container(innerCodec)
            } else if (
                head.size >= tagLength + 2 &&
                head[tagLength] == 0xFF.toByte() &&
                ((head[tagLength + 1].toInt() and 0xFF) and 0xF6) == 0xF0
            ) {
                WriteTarget.Container(AudioFormat.ADTS)
            } else {
                WriteTarget.Container(AudioFormat.MP3)
            }
        } else {
            WriteTarget.Container(AudioFormat.MP3)
        }
    }

    /**
     * Returns the offset just past the ID3v2 tag starting at [offset] (10-byte
     * header, synchsafe body size, and a 10-byte footer when flag `0x10` is
     * set), or `null` if no complete header fits at [offset] or a size byte
     * has its top bit set. [head] may end before the returned offset.
     */
    fun id3TagLength(head: ByteArray, offset: Int): Int? {
        if (
            head.size < offset + 10 ||
            head[offset] != 'I'.code.toByte() ||
            head[offset + 1] != 'D'.code.toByte() ||
            head[offset + 2] != '3'.code.toByte()
        ) {
            return null
        }
        val sizeBytes = (6..9).map { head[offset + it].toInt() and 0xFF }
        if (sizeBytes.any { it >= 128 }) return null
        val bodySize = sizeBytes.fold(0) { acc, byte -> (acc shl 7) or byte }
        val hasFooter = (head[offset + 5].toInt() and 0xFF) and 0x10 != 0
        return offset + 10 + bodySize + if (hasFooter) 10 else 0
    }

    /**
     * Returns the 16-byte MD5 signature at the end of a FLAC file's leading
     * STREAMINFO block, or `null` when [head] doesn't start with a complete
     * STREAMINFO block.
     */
    fun flacAudioMd5(head: ByteArray): ByteArray? {
        if (head.size < 4 + 4 + 34) return null
        if (!head.hasStringAt(0, "fLaC")) return null
        val blockType = head[4].toInt() and 0x7F
        if (blockType != 0) return null
        val blockSize =
            ((head[5].toInt() and 0xFF) shl 16) or
                ((head[6].toInt() and 0xFF) shl 8) or
                (head[7].toInt() and 0xFF)
        if (blockSize < 34) return null
        return head.copyOfRange(26, 42)
    }

    /**
     * Reads the first [limit] bytes of [file] rather than loading it whole.
     * When a leading ID3v2 tag leaves fewer than 16 bytes after it in that
     * region, returns the bytes up to the tag's end (zero-padded if the region
     * is shorter) followed by up to 16 bytes read from just after the tag, so
     * the inner container can still be recognized.
     */
    fun readProbeHead(file: Path, limit: Int = 64): ByteArray = RandomAccessFile(file.toFile(), "r").use { randomAccessFile ->
        val leadSize = minOf(limit.toLong(), randomAccessFile.length()).toInt()
        val head = ByteArray(leadSize)
        randomAccessFile.readFully(head)

        val id3TagLength = id3TagLength(head, 0) ?: return@use head
        if (id3TagLength + 16 <= head.size) {
            return@use head
        }

        val peekLength = minOf(16L, randomAccessFile.length() - id3TagLength).toInt()
        val appliedHead =
            if (peekLength > 0) {
                randomAccessFile.seek(id3TagLength.toLong())
                ByteArray(peekLength).also { randomAccessFile.readFully(it) }
            } else {
                ByteArray(0)
            }
        head.copyOf(id3TagLength) + appliedHead
    }

    /**
     * SHA-256 over the audio data of [bytes] read as [format], leaving out tags
     * and other metadata. Returns `null` for formats without a structural hash
     * or when the file's layout can't be parsed.
     */
    fun fingerprint(bytes: ByteArray, format: AudioFormat): ByteArray? {
        val digest = MessageDigest.getInstance("SHA-256")
        val audioBytesDigested = when (format) {
            AudioFormat.FLAC -> hashFlac(bytes, digest)
            AudioFormat.MP3 -> hashMp3(bytes, digest)
            AudioFormat.M4A -> hashMp4(bytes, digest)
            AudioFormat.OGG_VORBIS -> hashOgg(bytes, digest)
            AudioFormat.WAV -> hashChunks(bytes, littleEndian = true, containerId = "RIFF", wantedChunkIds = setOf("fmt ", "data"), digest = digest)
            AudioFormat.AIFF -> hashChunks(bytes, littleEndian = false, containerId = "FORM", wantedChunkIds = setOf("COMM", "SSND"), digest = digest)
            AudioFormat.WMA -> hashWma(bytes, digest)
            AudioFormat.DSF -> hashDsf(bytes, digest)
            else -> false
        }
        return if (audioBytesDigested) digest.digest() else null
    }

    /** Reads [file] whole and computes its [fingerprint] as [format]. */
    fun fingerprint(file: Path, format: AudioFormat): ByteArray? {
        return fingerprint(Files.readAllBytes(file), format)
    }

    private fun ByteArray.readUInt32LE(offset: Int): Long = (this[offset].toLong() and 0xFF) or ((this[offset + 1].toLong() and 0xFF) shl 8) or ((this[offset + 2].toLong() and 0xFF) shl 16) or ((this[offset + 3].toLong() and 0xFF) shl 24)

    private fun ByteArray.readUInt32BE(offset: Int): Long = ((this[offset].toLong() and 0xFF) shl 24) or ((this[offset + 1].toLong() and 0xFF) shl 16) or ((this[offset + 2].toLong() and 0xFF) shl 8) or (this[offset + 3].toLong() and 0xFF)

    private fun ByteArray.readUInt64LE(offset: Int): Long = (7 downTo 0).fold(0L) { acc, i -> (acc shl 8) or (this[offset + i].toLong() and 0xFF) }

    private fun MessageDigest.digestRange(data: ByteArray, start: Int, endExclusive: Int) = update(data, start, endExclusive - start)

    private fun Long.toLittleEndianBytes(byteCount: Int): ByteArray = ByteArray(byteCount) { i -> (this ushr (8 * i) and 0xFF).toByte() }

    /** Hashes a stream's audio frames, skipping all metadata blocks (STREAMINFO/
     * SEEKTABLE/VORBIS_COMMENT/PADDING/etc.). Only the audio frames' own bytes
     * are digested, not their absolute position, so a metadata block resizing
     * earlier in the stream doesn't change the hash by itself. */
    private fun hashFlac(data: ByteArray, digest: MessageDigest): Boolean {
        if (data.size < 8 || !data.hasStringAt(0, "fLaC")) return false
        var offset = 4
        while (true) {
            if (offset + 4 > data.size) return false
            val header = data[offset].toInt() and 0xFF
            val len =
                ((data[offset + 1].toInt() and 0xFF) shl 16) or ((data[offset + 2].toInt() and 0xFF) shl 8) or (data[offset + 3].toInt() and 0xFF)
            offset += 4 + len
            if (header and 0x80 != 0) break
        }
        if (offset > data.size) return false
        digest.digestRange(data, offset, data.size)
        return true
    }

    private fun hashMp3(data: ByteArray, digest: MessageDigest): Boolean {
        val range = audioDataRange(data) ?: return false
        digest.digestRange(data, range.first, range.last + 1)
        return true
    }

    // Walks the top-level boxes and hashes the payload of every "mdat" box.
    private fun hashMp4(data: ByteArray, digest: MessageDigest): Boolean {
        var offset = 0L
        var found = false
        while (offset + 8 <= data.size) {
            val pos = offset.toInt()
            var size = data.readUInt32BE(pos)
            var headerSize = 8
            if (size == 1L) {
                if (offset + 16 > data.size) return false
                size = data.copyOfRange(pos + 8, pos + 16).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
                headerSize = 16
            } else if (size == 0L) {
                size = (data.size - offset)
            }
            if (size < headerSize || offset + size > data.size) return false
            if (data.hasStringAt(pos + 4, "mdat")) {
                digest.digestRange(data, pos + headerSize, (offset + size).toInt())
                found = true
            }
            offset += size
        }
        return found
    }

    /** Per-stream packet counter and the packet being assembled from Ogg segments. */
    class PacketBuffer {
        var serial: Long = 0
        var bytes: ByteArrayOutputStream = ByteArrayOutputStream()
    }

    // Reassembles the packets of each logical stream and hashes them with their
    // stream serial, packet number, length and page granule; packet 1 of each
    // stream is left out.
    private fun hashOgg(data: ByteArray, digest: MessageDigest): Boolean {
        val sequenceBySerial = HashMap<Long, PacketBuffer>()
        var sawPacket = false
        var pos = 0

        while (pos < data.size) {
            if (pos + 27 > data.size || !data.hasStringAt(pos, "OggS")) return false

            val granule = data.readUInt64LE(pos + 6)
            val streamSerial = data.readUInt32LE(pos + 14)
            val segmentCount = data[pos + 26].toInt() and 0xFF
            val segmentsStart = pos + 27
            if (segmentsStart + segmentCount > data.size) return false

            var payloadLength = 0
            for (i in 0 until segmentCount) {
                payloadLength += data[segmentsStart + i].toInt() and 0xFF
            }
            var packetPos = segmentsStart + segmentCount
            if (packetPos + payloadLength > data.size) return false

            val packet = sequenceBySerial.getOrPut(streamSerial) { PacketBuffer() }
            var segmentPos = packetPos
            for (i in 0 until segmentCount) {
                val segmentSize = data[segmentsStart + i].toInt() and 0xFF
                packet.bytes.write(data, segmentPos, segmentSize)
                segmentPos += segmentSize
                if (segmentSize < 255) {
                    if (packet.serial != 1L) {
                        val packetBytes = packet.bytes.toByteArray()
                        digest.update(streamSerial.toLittleEndianBytes(4))
                        digest.update(packet.serial.toLittleEndianBytes(8))
                        digest.update(packetBytes.size.toLong().toLittleEndianBytes(8))
                        digest.update(granule.toLittleEndianBytes(8))
                        digest.update(packetBytes)
                        sawPacket = true
                    }
                    packet.serial += 1
                    packet.bytes = ByteArrayOutputStream()
                }
            }
            packetPos = segmentPos
            pos = packetPos
        }

        return sawPacket
    }

    private fun hashChunks(data: ByteArray, littleEndian: Boolean, containerId: String, wantedChunkIds: Set<String>, digest: MessageDigest): Boolean {
        if (data.size < 12 || !data.hasStringAt(0, containerId)) return false
        val seen = HashSet<String>()
        var offset = 12L
        while (offset + 8 <= data.size) {
            val id = String(data, offset.toInt(), 4, Charsets.ISO_8859_1)
            val size = if (littleEndian) data.readUInt32LE(offset.toInt() + 4) else data.readUInt32BE(offset.toInt() + 4)
            val dataStart = offset + 8
            val dataEnd = minOf(data.size.toLong(), dataStart + size)
            if (id in wantedChunkIds) {
                if (dataStart + size > data.size) return false
                digest.update(id.toByteArray(Charsets.ISO_8859_1))
                digest.digestRange(data, dataStart.toInt(), dataEnd.toInt())
                seen.add(id)
            }
            // Chunks are padded to an even size.
            offset += 8 + size + (size and 1)
        }
        return seen == wantedChunkIds
    }

    // The ASF Header Object's 64-bit size at offset 16 (right after its GUID)
    // marks where it ends; everything from there to EOF is hashed, so a grown
    // header doesn't change the hash by itself.
    private fun hashWma(data: ByteArray, digest: MessageDigest): Boolean {
        if (data.size < 30) return false
        val headerEnd = data.readUInt64LE(16)
        if (headerEnd < 30 || headerEnd >= data.size) return false
        digest.digestRange(data, headerEnd.toInt(), data.size)
        return true
    }

    // Walks the DSF chunks, each sized by a 64-bit little-endian field that
    // includes its 12-byte header, and hashes the "fmt " and "data" bodies.
    private fun hashDsf(data: ByteArray, digest: MessageDigest): Boolean {
        if (data.size < 28 || !data.hasStringAt(0, "DSD ")) return false
        val seen = HashSet<String>()
        var offset = 0L
        while (offset + 12 <= data.size && seen.size < 2) {
            val id = String(data, offset.toInt(), 4, Charsets.ISO_8859_1)
            val size = data.readUInt64LE(offset.toInt() + 4)
            if (size < 12 || size > data.size - offset) return false
            if (id == "fmt " || id == "data") {
                digest.update(id.toByteArray(Charsets.ISO_8859_1))
                digest.digestRange(data, (offset + 12).toInt(), (offset + size).toInt())
                seen.add(id)
            }
            offset += size
        }
        return seen == setOf("fmt ", "data")
    }

    /**
     * The byte range within [head] carrying an MP3 file's audio data: after a
     * leading ID3v2 tag and before up to three stacked trailing ID3v1 `TAG`
     * blocks or APEv2 tags. Returns `null` when nothing remains or an APEv2
     * tag's size is invalid.
     */
    fun audioDataRange(head: ByteArray): IntRange? {
        val start = id3TagLength(head, 0) ?: 0
        var end = head.size
        // Strips one trailing tag per iteration, in whatever order they're stacked.
        repeat(3) {
            if (end - start >= 128 && head.hasStringAt(end - 128, "TAG")) {
                end -= 128
                return@repeat
            }
            if (end - start >= 32 && head.hasStringAt(end - 32, "APETAGEX")) {
                val footerSize = head.readUInt32LE(end - 32 + 12)
                val hasHeader = (head.readUInt32LE(end - 32 + 20) and 0x80000000L) != 0L
                val tagSize = footerSize + if (hasHeader) 32 else 0
                if (tagSize < 32 || end - tagSize < start) return null
                end -= tagSize.toInt()
                return@repeat
            }
            return if (start < end) start until end else null
        }
        return if (start < end) start until end else null
    }

    private val EBML_MAGIC = byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte())

    // ASF/WMA's Header Object GUID (16 bytes, in on-disk byte order).
    private val ASF_HEADER_GUID = byteArrayOf(
        0x30, 0x26, 0xB2.toByte(), 0x75, 0x8E.toByte(), 0x66, 0xCF.toByte(), 0x11,
        0xA6.toByte(), 0xD9.toByte(), 0x00, 0xAA.toByte(), 0x00, 0x62, 0xCE.toByte(), 0x6C,
    )

    private fun formatHit(format: AudioFormat) = WriteTarget.Container(format)

    private fun ByteArray.hasStringAt(offset: Int, value: String): Boolean = hasBytesAt(offset, value.toByteArray(Charsets.ISO_8859_1))

    private fun ByteArray.hasBytesAt(offset: Int, value: ByteArray): Boolean {
        if (offset < 0 || size < offset + value.size) return false
        for (i in value.indices) if (this[offset + i] != value[i]) return false
        return true
    }

    private fun ByteArray.hasStringWithTrailingBytesAt(offset: Int, prefix: String, trailer: String): Boolean {
        if (!hasStringAt(offset, prefix) || offset + prefix.length + trailer.length > size) return false
        val trailerBytes = trailer.toByteArray(Charsets.ISO_8859_1)
        return trailerBytes.indices.all { this[offset + prefix.length + it].toByte() == trailerBytes[it] }
    }

    private fun ByteArray.hasAnyBytesAt(offset: Int, value: ByteArray) = hasBytesAt(offset, value)

    private fun ByteArray.containsAscii(value: String) = (0..size - value.length).any { hasStringAt(it, value) }

    // Identifies the codec from the first packet that follows the first page's segment table.
    private fun ByteArray.oggSubstreamFormat(): WriteTarget? {
        val offset = 27 + (this[26].toInt() and 0xFF)
        return when {
            hasBytesAt(offset, byteArrayOf(0x01) + "vorbis".toByteArray(Charsets.UTF_8)) -> formatHit(AudioFormat.OGG_VORBIS)
            hasStringAt(offset, "OpusHead") -> formatHit(AudioFormat.OPUS)
            hasStringAt(offset, "Speex   ") -> formatHit(AudioFormat.SPEEX)
            hasBytesAt(offset, byteArrayOf(0x7F) + "FLAC".toByteArray(Charsets.UTF_8)) -> formatHit(AudioFormat.OGG_FLAC)
            else -> null
        }
    }
}
