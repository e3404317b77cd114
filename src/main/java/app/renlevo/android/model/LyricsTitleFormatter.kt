/*
 * Splits a title from its parenthesized suffix according to a VisibilityMode, yielding
 * AlbumTitleParts. resolveDisplayTitles chooses the case, and trimToNull normalizes the suffix so
 * that blank or padded input counts as absent.
 */
package app.renlevo.android.model

object LyricsTitleFormatter {
    /**
     * Maps null, empty or whitespace-only text to null; otherwise returns it trimmed.
     */
    fun trimToNull(value: String?): String? = value?.trim()?.ifEmpty { null }

    // Strips a trailing " (suffix)" from the title, unless nothing but blanks would remain.
    fun removeParenthesizedSuffix(title: String, suffix: String?): String {
        val normalizedSuffix = trimToNull(suffix) ?: return title
        val marker = " ($normalizedSuffix)"
        // Example: "Song (Live)" with suffix " Live " becomes "Song", but a title of exactly "
        // (Live)" would become blank, so it is kept.
        return if (title.endsWith(marker)) title.dropLast(marker.length).ifBlank { title } else title
    }

    fun resolveDisplayTitles(
        title: String,
        suffix: String?,
        mode: VisibilityMode,
    ): AlbumTitleParts {
        val subtitle = trimToNull(suffix)
        return when (mode) {
            VisibilityMode.SHOW -> AlbumTitleParts(title = title, subtleVersion = null)
            VisibilityMode.HIDE -> AlbumTitleParts(
                title = removeParenthesizedSuffix(title, suffix),
                subtleVersion = null,
            )
            VisibilityMode.SHOW_SUBTLY -> {
                if (subtitle == null) return AlbumTitleParts(title = title, subtleVersion = null)
                val strippedTitle = removeParenthesizedSuffix(title, suffix)
                // Only show the suffix separately when it isn't already the whole title.
                when {
                    strippedTitle != title -> AlbumTitleParts(title = strippedTitle, subtleVersion = subtitle)
                    // Example: title "Live" with suffix "Live" gets no subtle version, so the
                    // suffix is not shown twice.
                    title != subtitle && title != "($subtitle)" -> AlbumTitleParts(title = title, subtleVersion = subtitle)
                    else -> AlbumTitleParts(title = title, subtleVersion = null)
                }
            }
        }
    }
}
