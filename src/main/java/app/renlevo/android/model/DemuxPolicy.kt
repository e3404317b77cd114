package app.renlevo.android.model

/**
 * Demux policy for VLC playback: Ogg content delivered in its own container, without transcoding,
 * is opened with the avformat demuxer.
 */
object DemuxPolicy {
    private val OGG_EXTENSIONS = setOf("ogg", "oga", "opus")
    private val OGG_MIME_TYPES = setOf("audio/ogg", "application/ogg", "audio/opus", "audio/x-vorbis+ogg")

    /** True when either the extension or the mime type names an Ogg container. */
    fun isOggCompatible(fileExtension: String?, mimeType: String?): Boolean {
        val extension = fileExtension?.trim()?.lowercase()
        if (extension != null && extension in OGG_EXTENSIONS) return true
        // MIME parameters such as "; codecs=opus" are stripped before comparison.
        val mime = mimeType?.substringBefore(';')?.trim()?.lowercase()
        return mime != null && mime in OGG_MIME_TYPES
    }

    /** True when the URL asks for no transcoding: no format other than raw and no bitrate limit. */
    fun isRawOrUnlimited(streamUrl: String): Boolean {
        // The fragment is not removed, so "?format=raw#x" reads the format as "raw#x".
        val query = streamUrl.substringAfter('?', "")
        // Names and values are lowercased, so FORMAT=RAW passes. A repeated key keeps its last
        // value, and a URL without a query passes.
        val params = query.split('&').associate { pair ->
            pair.substringBefore('=').lowercase() to pair.substringAfter('=', "").lowercase()
        }
        val format = params["format"]
        val maxBitRate = params["maxbitrate"]
        val formatCooperates = format.isNullOrEmpty() || format == "raw"
        val rateCooperates = maxBitRate.isNullOrEmpty() || maxBitRate == "0"
        return formatCooperates && rateCooperates
    }

    /** The media option libvlc expects (with its leading colon), or null when no override is needed. */
    fun getDemuxOption(fileExtension: String?, mimeType: String?, streamUrl: String): String? =
        if (isOggCompatible(fileExtension, mimeType) && isRawOrUnlimited(streamUrl)) DEMUX_AVFORMAT else null

    private const val DEMUX_AVFORMAT = ":demux=avformat"

    /** Extension-only decision for plain paths and file: URIs; other URLs with a scheme give null. */
    fun getDemuxByExtension(uri: String): String? {
        if ("://" in uri && !uri.startsWith("file:", ignoreCase = true)) return null
        val extension = uri.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
        return extension.lowercase().takeIf { it in OGG_EXTENSIONS }?.let { DEMUX_AVFORMAT }
    }
}
