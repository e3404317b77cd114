package app.renlevo.android.model

/**
 * Shared language detection heuristics for lyric lines.
 */
object LanguageDetector {

    /**
     * Build with detectContext from all lines, not from the line being checked.
     */
    data class DetectionContext(
        val treatsCJKAsJapanese: Boolean,
    )

    enum class DetectedLanguage {
        JAPANESE,
        GENERIC,
    }

    /**
     * Build detection context from a collection of lines. If
     * any line contains kana, treat CJK ideographs as Japanese
     * too.
     */
    fun detectContext(lines: List<String>): DetectionContext {
        // Computed over the whole song, so a kanji-only line counts as Japanese when any other
        // line has kana.
        val hasKana = lines.any { ScriptDetector.containsKana(it) }
        return DetectionContext(treatsCJKAsJapanese = hasKana)
    }

    /**
     * Detect the language of a single lyric line. Returns
     * null if the line is blank or has no non-Latin letter.
     */
    fun detectLanguage(
        text: String,
        context: DetectionContext,
    ): DetectedLanguage? {
        val trimmed = text.trim()
        // Latin-only lines and lines of only digits or symbols give null, not GENERIC.
        if (trimmed.isEmpty() || !ScriptDetector.containsNonLatinLetter(trimmed)) return null
        // Without kana anywhere in the context, a kanji-only line comes out GENERIC.
        val hasJapanese =
            ScriptDetector.containsKana(trimmed) ||
                (context.treatsCJKAsJapanese &&
                    ScriptDetector.containsKanji(trimmed))
        return if (hasJapanese) DetectedLanguage.JAPANESE else DetectedLanguage.GENERIC
    }

    /** True when the language is Japanese and the text contains kanji. */
    fun isJapanese(
        text: String,
        language: DetectedLanguage?,
    ): Boolean = language == DetectedLanguage.JAPANESE && ScriptDetector.containsKanji(text)

    /**
     * Pick a non-blank suggested value that differs from the
     * line itself. Returns null when the suggestion is missing, blank, or
     * identical to the trimmed source.
     */
    fun pickDistinctAlternate(
        original: String,
        suggestion: String?,
    ): String? = suggestion?.trim()?.takeIf { it.isNotEmpty() && it != original.trim() }
}
