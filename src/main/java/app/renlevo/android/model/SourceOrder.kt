package app.renlevo.android.model

/**
 * Order in which the sources of a track are tried.
 */
object SourceOrder {
    enum class SourceKind {
        /** The shadow file. */
        SHADOW_FILE,

        /** The raw source stream. */
        RAW_SOURCE,

        /** The stream with the transcode offset applied. */
        TRANSCODE_OFFSET,
    }

    /** The shadow file first if there is one, then raw and transcoded in the order `transcodeFirst` picks. */
    fun orderedSources(transcodeFirst: Boolean, hasShadowFile: Boolean): List<SourceKind> =
        buildList {
            // A shadow file always comes first. With one and transcodeFirst, retries 0, 1, 2 give
            // SHADOW_FILE, TRANSCODE_OFFSET, RAW_SOURCE.
            if (hasShadowFile) add(SourceKind.SHADOW_FILE)
            // There are at most three entries, so sourceAt returns null for retry counts 3 to 7
            // even though isWithinLimit still allows them.
            if (transcodeFirst) {
                add(SourceKind.TRANSCODE_OFFSET)
                add(SourceKind.RAW_SOURCE)
            } else {
                add(SourceKind.RAW_SOURCE)
                add(SourceKind.TRANSCODE_OFFSET)
            }
        }

    /** Whether another retry is allowed: fewer than 8 so far. */
    fun isWithinLimit(retryCount: Int): Boolean = retryCount < 8

    /** The nth candidate (0-based), or null past the end of the list. */
    fun sourceAt(
        retryCount: Int,
        transcodeFirst: Boolean,
        hasShadowFile: Boolean,
    ): SourceKind? =
        orderedSources(transcodeFirst, hasShadowFile).getOrNull(retryCount)
}
