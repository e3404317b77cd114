/*
 * Identifies an audio container from its leading header bytes and turns format, bitrate, bit depth
 * and sample rate into short quality badge strings. detectFormat tests magic signatures in a fixed
 * order, and Ogg headers are scanned further for codec names. describeQuality takes a lossless or
 * lossy path from the file extension, and trusts bitrate or depth details only when the sniffed
 * header format equals the extension. Lossy tracks are matched to the nearest Bitrate entry within
 * 20 percent, while buildDisplayLabel builds labels from a LossyQuality tier and leaves parts to
 * BitrateFormatter and BadgeFactory.
 */
package app.renlevo.android.model

import java.util.Locale
import kotlin.math.abs

object AudioFormatDetector {

    private val losslessExtensions = setOf("flac", "wav", "alac", "aiff", "ape", "wv")

    /**
     * Order matters here. Container signatures are tested before raw frame syncs, since ADTS and
     * MPEG frames both begin with 0xFF. ADTS is tried first because its layer bits are zero, which
     * the MPEG check rejects. An ID3 tag is taken as mp3 without looking at any frame.
     */
    fun detectFormat(header: ByteArray): String? = when {
        matchesMagic(header, 0, 'f', 'L', 'a', 'C') -> "flac"
        matchesMagic(header, 0, 'O', 'g', 'g', 'S') -> detectOggCodec(header)
        matchesMagic(header, 0, 'R', 'I', 'F', 'F') &&
            matchesMagic(header, 8, 'W', 'A', 'V', 'E') -> "wav"
        matchesMagic(header, 4, 'f', 't', 'y', 'p') -> "m4a"
        matchesMagic(header, 0, 'I', 'D', '3') -> "mp3"
        isAdtsAacHeader(header) -> "aac"
        isMpegLayerFrame(header) -> "mp3"
        else -> null
    }

    private fun isAdtsAacHeader(header: ByteArray): Boolean {
        if (header.size < 2) return false
        val b0 = header[0].toInt() and 0xFF
        val b1 = header[1].toInt() and 0xFF
        // ADTS / AAC Syncword: 0xFFF in the first 12 bits of the first two bytes.
        if (b0 != 0xFF || (b1 and 0xF0) != 0xF0) return false
        // Layer description (bits 13-14) must be 0 for AAC ADTS.
        return (b1 and 0x06) == 0
    }

    // MPEG audio frame sync: 11 set bits with a non-zero layer (bits 13-14) -> MP3/MP2.
    private fun isMpegLayerFrame(header: ByteArray): Boolean {
        if (header.size < 2) return false
        val b0 = header[0].toInt() and 0xFF
        val b1 = header[1].toInt() and 0xFF
        // Only 11 sync bits are needed here (mask 0xE0), against 12 in the ADTS check. A nonzero
        // layer field is what separates MPEG frames from ADTS.
        if (b0 != 0xFF || (b1 and 0xE0) != 0xE0) return false
        return (b1 and 0x06) != 0
    }

    private fun detectOggCodec(header: ByteArray): String {
        // Each byte maps to a char in 0..255, so the ASCII codec identifiers can be found with
        // plain substring checks. A page with neither name still counts as generic ogg.
        val prefix = String(header.map { (it.toInt() and 0xFF).toChar() }.toCharArray())
        return when {
            prefix.contains("OpusHead") -> "opus"
            prefix.contains("vorbis") -> "vorbis"
            else -> "ogg"
        }
    }

    fun normalizeFormat(format: String): String = when (format) {
        "m4a" -> "aac"
        else -> format
    }

    fun estimateBitrateKbps(
        contentLength: Long?,
        durationSeconds: Int?,
    ): Int? {
        if (contentLength == null || contentLength <= 0) return null
        val dur = durationSeconds ?: return null
        if (dur <= 0) return null
        // Bytes times 8 gives bits, which are divided by seconds and then by 1000 with integer
        // truncation. For example, 4,000,000 bytes over 200 s gives 32,000,000 / 200 / 1000 = 160
        // kbps. A result that truncates to 0 returns null.
        val kbps = (contentLength * 8 / dur / 1000).toInt()
        return if (kbps > 0) kbps else null
    }

    fun describeQuality(
        fileExtension: String?,
        nominalKbps: Int?,
        headerFormat: String?,
        declaredKbps: Int?,
        styleOpts: QualityBadgeOptions,
        lossyQuality: LossyQuality?,
        bitDepth: Int?,
        sampleRateHz: Int?,
    ): String? {
        val ext = fileExtension?.lowercase(Locale.ROOT) ?: return null
        if (ext.isBlank()) return null

        val hdrFmt = headerFormat?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
        // A null or blank header format never agrees, so unknown or mismatched headers fall back
        // to plain extension labels.
        val agrees = hdrFmt == ext

        if (ext in losslessExtensions) {
            if (styleOpts.style == BadgeStyle.SIMPLE) {
                return if (agrees && lossyQuality == LossyQuality.HI_RES) "HI-RES"
                else "LOSSLESS"
            }
            if (styleOpts.losslessShowsDepthAndRate && agrees &&
                bitDepth != null && sampleRateHz != null && bitDepth > 0 && sampleRateHz > 0
            ) {
                return "${ext.uppercase(Locale.ROOT)} · ${formatRatio(bitDepth, sampleRateHz)}"
            }
            return formatWithBitrate(agrees, declaredKbps, ext)
        }

        // The match uses nominalKbps, but the fallback label uses declaredKbps.
        val match = findClosestEntry(ext, nominalKbps) ?: return formatWithBitrate(agrees, declaredKbps, ext)
        return match.label
    }

    fun findClosestEntry(format: String, declaredKbps: Int?): Bitrate? {
        val kbps = declaredKbps?.takeIf { it > 0 } ?: return null
        val normalized = normalizeFormat(format.lowercase(Locale.ROOT))
        val candidates = Bitrate.entries.filter { it.format == normalized && it.kbps != null }
        val closest = candidates.minByOrNull { abs(it.kbps!! - kbps) } ?: return null
        // The tolerance is relative to the chosen entry. A 256 kbps entry allows a gap of 51.2, so
        // it accepts 205 through 307 and rejects 200.
        val threshold = closest.kbps!! * 0.20
        return if (abs(closest.kbps!! - kbps) <= threshold) closest else null
    }

    fun lookupLabel(format: String?): String? = FormatResolver.findFormat(format)?.label

    fun resolveLabel(bitrate: Bitrate?, format: String?): String? =
        bitrate?.label ?: format?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() }

    fun formatTenths(hz: Int): String {
        val tenths = (hz.toDouble() / 100.0).let(Math::round)
        // The rate is rounded to hundreds of Hz and printed as kHz, dropping a zero decimal. 44100
        // becomes 441, giving "44.1", and 48000 becomes 480, giving "48".
        return if (tenths % 10 == 0L) "${tenths / 10}" else "${tenths / 10}.${tenths % 10}"
    }

    fun formatRatio(bitDepth: Int, sampleRateHz: Int): String = "$bitDepth/${formatTenths(sampleRateHz)}"

    fun buildDisplayLabel(
        format: String?,
        quality: LossyQuality,
        bitRateKbps: Int?,
        bitDepth: Int?,
        sampleRateHz: Int?,
        style: QualityBadgeOptions,
    ): String? {
        val fmt = format.orEmpty().trim().uppercase(Locale.ROOT).takeIf { it.isNotBlank() } ?: return null
        val simple = style.style == BadgeStyle.SIMPLE
        return when (quality) {
            LossyQuality.HI_RES -> when {
                simple -> BadgeFactory.qualityLabel(LossyQuality.HI_RES)
                // Unlike the lossless branch, this branch ignores losslessShowsDepthAndRate and
                // does not reject zero or negative values.
                bitDepth != null && sampleRateHz != null -> "HI-RES · ${formatRatio(bitDepth, sampleRateHz)}"
                else -> "HI-RES · $fmt"
            }
            LossyQuality.LOSSLESS -> when {
                simple -> BadgeFactory.qualityLabel(LossyQuality.LOSSLESS)
                style.losslessShowsDepthAndRate && bitDepth != null && sampleRateHz != null &&
                    bitDepth > 0 && sampleRateHz > 0 -> "$fmt · ${formatRatio(bitDepth, sampleRateHz)}"
                else -> BitrateFormatter.formatBitrate(bitRateKbps)?.let { br -> "$fmt · $br" } ?: fmt
            }
            LossyQuality.HIGH, LossyQuality.STANDARD ->
                BitrateFormatter.formatBitrate(bitRateKbps)?.let { br -> "$fmt · $br" } ?: fmt
        }
    }

    private fun matchesMagic(
        header: ByteArray,
        offset: Int,
        vararg chars: Char,
    ): Boolean {
        // A header shorter than the signature span returns false instead of indexing past the end.
        if (header.size < offset + chars.size) return false
        return chars.indices.all { i ->
            header[offset + i] == chars[i].code.toByte()
        }
    }

    private fun formatWithBitrate(agrees: Boolean, kbps: Int?, ext: String): String =
        if (agrees && kbps != null && kbps > 0) {
            "${ext.uppercase(Locale.ROOT)} · ${BitrateFormatter.formatBitrate(kbps)}"
        } else {
            ext.uppercase(Locale.ROOT)
        }
}
