package app.renlevo.android.model

/**
 * Shared script-detection heuristics.
 */
object ScriptDetector {
    /** Returns true if the string contains kana (hiragana or katakana). */
    fun containsKana(text: String): Boolean =
        text.any { c ->
            (c in '\u3040'..'\u309F') || (c in '\u30A0'..'\u30FF')
        }

    /** Returns true if the string contains kanji (CJK ideographs). */
    fun containsKanji(text: String): Boolean =
        text.any { c ->
            (c in '\u4E00'..'\u9FFF') || (c in '\u3400'..'\u4DBF')
        }

    /**
     * Returns true if the string contains any character above U+024F
     * that the Unicode General Category classifies as a letter (L*). Digits, punctuation,
     * symbols, and decorative non-alphanumerics like ♥ or ★ return false.
     *
     * The range U+0000 — U+024F (Basic Latin, Latin-1 and Latin Extended-A/B) is
     * treated as Latin, so common European diacritics (é, ñ, ç, ß, etc.) do not count.
     */
    fun containsNonLatinLetter(text: String): Boolean =
        text.any { c ->
            c.code > 0x24F && c.isLetter()
        }
}
