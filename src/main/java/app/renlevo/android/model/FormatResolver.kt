package app.renlevo.android.model

/**
 * Resolves format keys ("raw" or prefix plus suffix) to [Bitrate] entries
 * and file extensions.
 */
object FormatResolver {

    /** "raw", the lowercase prefix followed by the suffix, or null when either is missing. */
    fun toMimeType(mediaType: FormatKey): String? = when {
        // This is an exact, case-sensitive match on the prefix, whereas isRaw trims and
        // lowercases.
        mediaType.prefix == "raw" -> "raw"
        // Only the prefix is lowercased; the suffix is used as given.
        mediaType.prefix != null && mediaType.suffix != null ->
            "${mediaType.prefix.lowercase()}${mediaType.suffix}"

        else -> null
    }

    fun findFormat(bitRateOrMaxFormat: String?): Bitrate? {
        // Null, empty or blank input yields null.
        val target = bitRateOrMaxFormat?.trim()?.lowercase()?.takeIf(String::isNotEmpty) ?: return null
        // The target is lowercased, so an entry matches only when its own prefix and suffix are
        // lowercase. The first match wins.
        return Bitrate.entries.firstOrNull { it.prefix != null && it.suffix != null && "${it.prefix}${it.suffix}" == target }
    }

    fun isRaw(bitRate: String?): Boolean = bitRate?.trim()?.lowercase() == "raw"

    /** [rawExtension] for raw, else the matching format's extension, or null
     * when no format matches. */
    fun extensionFor(bitRate: String?, rawExtension: String): String? =
        if (isRaw(bitRate)) rawExtension else findFormat(bitRate)?.extension
}
