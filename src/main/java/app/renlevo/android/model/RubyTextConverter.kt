package app.renlevo.android.model

/**
 * Replaces the kanji tokens of a Japanese line with their hiragana readings. [convert] supplies
 * the tokens and is injected by the caller.
 *
 * Returns `null` rather than throwing when the line isn't Japanese, has no kanji, or the
 * tokenizer fails.
 */
object RubyTextConverter {

  data class Token(val surface: String, val start: Int, val reading: String?)

  fun convertReadings(
      raw: String,
      ctx: LanguageDetector.DetectionContext,
      convert: (String) -> List<Token>,
  ): String? {
    val lang = LanguageDetector.detectLanguage(raw, ctx) ?: return null
    if (lang != LanguageDetector.DetectedLanguage.JAPANESE || !ScriptDetector.containsKanji(raw)) return null
    /**
     * Token offsets refer to the trimmed text, and the result drops surrounding whitespace.
     */
    val trimmed = raw.trim()
    val tokens = runCatching { convert(trimmed) }.getOrNull() ?: return null
    val sb = StringBuilder()
    var pos = 0
    for (t in tokens.sortedBy { it.start }) {
      if (t.start < pos || t.start > trimmed.length) continue
      sb.append(trimmed, pos, t.start)
      // A "*" or blank reading, or one that isn't kana after conversion, leaves the surface
      // unchanged.
      val reading = t.reading?.takeIf { it.isNotBlank() && it != "*" }?.let { normalizeForAppend(it) }
      // Only tokens containing kanji are replaced; kana and punctuation are copied as-is.
      sb.append(if (reading != null && ScriptDetector.containsKanji(t.surface)) reading else t.surface)
      pos = minOf(t.start + t.surface.length, trimmed.length)
    }
    sb.append(trimmed, pos, trimmed.length)
    return LanguageDetector.pickDistinctAlternate(raw, sb.toString())
  }

  /** Batch version keyed on line index, using one detection context built from all [lines].
   * Lines that return `null` are absent from the map. */
  fun convertAllReadings(
      lines: List<String>,
      convert: (String) -> List<Token>,
  ): Map<Int, String> {
    val ctx = LanguageDetector.detectContext(lines)
    return buildMap {
      lines.forEachIndexed { i, raw -> convertReadings(raw, ctx, convert)?.let { put(i, it) } }
    }
  }

  /** The reading in hiragana, or `null` when it isn't kana only. */
  private fun normalizeForAppend(reading: String): String? =
    toHiragana(reading).takeIf { RubySegmenter.isHiraganaText(it) }

  // Shifts each katakana char U+30A1..U+30F6 by 0x60 to the matching hiragana; other chars pass
  // through unchanged.
  fun toHiragana(s: String): String = buildString(s.length) {
    // 'ァ' is U+30A1; e.g. ア (U+30A2) - 0x60 = あ (U+3042). Length is kept one-for-one, which
    // alignReading's indexing relies on.
    for (c in s) append(if (c in 'ァ'..'\u30f6') c - 0x60 else c)
  }
}
