/*
 * Maps audio file extensions to MIME types and picks one a renderer accepts. mimeForExtension
 * gives a single preferred type per extension, extensionToMimes lists accepted aliases, and choose
 * matches both against the renderer's format list. isSupported and needsTranscode use the same
 * alias sets to decide whether a file can be sent unchanged.
 */
package app.renlevo.android.model.dlna

object MimeTypes {
    /**
     * Keys are lowercase extensions, and each set includes that extension's preferred type from
     * mimeForExtension.
     */
    private val extensionToMimes = mapOf(
        "mp3" to setOf("audio/mpeg", "audio/mp3", "audio/x-mpeg", "audio/mpeg3", "audio/x-mp3"),
        "flac" to setOf("audio/flac", "audio/x-flac"),
        "m4a" to setOf("audio/mp4", "audio/m4a", "audio/x-m4a"),
        "aac" to setOf("audio/aac", "audio/x-aac"),
        "mp4" to setOf("audio/mp4", "audio/m4a", "audio/x-m4a"),
        "alac" to setOf("audio/mp4", "audio/m4a", "audio/x-m4a", "audio/alac"),
        "ogg" to setOf("audio/ogg", "application/ogg", "audio/x-ogg", "audio/vorbis"),
        "oga" to setOf("audio/ogg", "application/ogg", "audio/x-ogg", "audio/vorbis"),
        "opus" to setOf("audio/opus", "audio/ogg", "application/ogg"),
        "wav" to setOf("audio/wav", "audio/x-wav", "audio/wave", "audio/vnd.wave"),
        "aiff" to setOf("audio/aiff", "audio/x-aiff"),
        "aif" to setOf("audio/aiff", "audio/x-aiff"),
        "wma" to setOf("audio/x-ms-wma", "audio/wma"),
        "ape" to setOf("audio/x-monkeys-audio", "audio/x-ape", "audio/ape"),
        "wv" to setOf("audio/x-wavpack", "audio/wavpack")
    )

    /**
     * Matching ignores case, and a null or unknown extension falls back to audio/mpeg.
     */
    fun mimeForExtension(fileExtension: String?): String = when (fileExtension?.lowercase()) {
        "mp3" -> "audio/mpeg"
        "flac" -> "audio/flac"
        "m4a", "mp4", "alac" -> "audio/mp4"
        "aac" -> "audio/aac"
        "ogg", "oga" -> "audio/ogg"
        "opus" -> "audio/opus"
        "wav" -> "audio/wav"
        "aiff", "aif" -> "audio/aiff"
        "wma" -> "audio/x-ms-wma"
        "ape" -> "audio/x-monkeys-audio"
        "wv" -> "audio/x-wavpack"
        else -> "audio/mpeg"
    }

    fun pickMime(supportedFormats: Set<String>, fileExtension: String?): String {
        val chosen = mimeForExtension(fileExtension)
        return choose(supportedFormats, chosen, mimesForExtension(fileExtension))
    }

    fun pickDefaultMime(supportedFormats: Set<String>): String {
        val fallback = "audio/mpeg"
        return choose(supportedFormats, fallback, mimesForExtension("mp3"))
    }

    /**
     * Renderer entries lose any parameters after ';' and are lowercased. An empty list accepts the
     * preferred type as-is, and so does an exact match. Otherwise the alphabetically smallest
     * supported alias wins, with the preferred type as the last resort. Example: flac with
     * {"audio/x-flac; rate=44100"} gives audio/x-flac.
     */
    private fun choose(supportedFormats: Set<String>, preferred: String, family: Set<String>): String {
        val supportedMimes = supportedFormats
            .map { it.substringBefore(';').trim().lowercase() }
            .toSet()
        if (supportedMimes.isEmpty() || preferred in supportedMimes) return preferred

        return supportedMimes.filter { it in family }.minOrNull() ?: preferred
    }

    fun extensionForMime(mimeType: String?): String {
        // A null type, and any type not listed below, gives "mp3".
        val mime = mimeType?.substringBefore(';')?.trim()?.lowercase() ?: return "mp3"
        return when (mime) {
            "audio/flac", "audio/x-flac" -> "flac"
            "audio/mp4", "audio/x-m4a", "audio/m4a" -> "m4a"
            "audio/aac", "audio/x-aac", "audio/aacp" -> "aac"
            "audio/ogg", "application/ogg" -> "ogg"
            "audio/opus" -> "opus"
            "audio/wav", "audio/x-wav" -> "wav"
            else -> "mp3"
        }
    }

    fun mimesForExtension(extension: String?): Set<String> {
        // An unknown extension yields just the audio/mpeg fallback set.
        return extensionToMimes[extension?.lowercase()]
            ?: setOf(mimeForExtension(extension))
    }

    fun isSupported(supportedFormats: Set<String>, extension: String?): Boolean {
        if (supportedFormats.isEmpty()) return true // Empty means everything is accepted

        val formatsForTarget = mimesForExtension(extension)
        // Whole entries are trimmed and lowercased, then compared against the extension's alias
        // set.
        return supportedFormats.any { it.trim().lowercase() in formatsForTarget }
    }

    fun needsTranscode(supportedFormats: Set<String>, extension: String?): Boolean {
        // mp3 never needs transcoding, whatever the renderer lists.
        if (extension?.lowercase() == "mp3") return false
        return !isSupported(supportedFormats, extension)
    }
}
