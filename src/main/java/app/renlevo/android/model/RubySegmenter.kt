package app.renlevo.android.model

/**
 * Splits a Japanese line into segments for furigana. Each segment is either plain text or a
 * (surface, hiragana reading) pair. [Segment.start]/[Segment.end] are character offsets in the
 * source line.
 */
object RubySegmenter {

  data class Segment(val text: String, val reading: String?, val start: Int, val end: Int) {
    /** The segmenter's helpers under the names the furigana line calls. */
    companion object {
      fun splitUnreadSegments(segments: List<Segment>) = RubySegmenter.splitUnreadSegments(segments)

      fun computeWordProgress(
          segments: List<Segment>, lineText: String, cue: LyricCueLine?, lineStart: Long?, lineEnd: Long?,
          mode: HighlightMode, tick: Long,
      ) = RubySegmenter.computeWordProgress(segments, lineText, cue, lineStart, lineEnd, mode, tick)

      fun toAlphaScale(f: Float) = RubySegmenter.toAlphaScale(f)
    }
  }

  /**
   * Segments [line] per token. Returns `null` when the line has no kanji, is not detected as
   * Japanese, the converter fails, or no segment ends up with a reading.
   */
  fun segmentJapanese(
      line: String,
      ctx: LanguageDetector.DetectionContext,
      convert: (String) -> List<RubyTextConverter.Token>,
  ): List<Segment>? {
    /**
     * Cheap kanji check first; a line without kanji never needs furigana, so language detection is
     * skipped.
     */
    if (!ScriptDetector.containsKanji(line)) return null
    if (LanguageDetector.detectLanguage(line, ctx) !=
        LanguageDetector.DetectedLanguage.JAPANESE) return null
    /**
     * An exception from the converter makes the whole line null instead of propagating.
     */
    val tokens = runCatching { convert(line) }.getOrNull() ?: return null

    val out = mutableListOf<Segment>()
    var pos = 0
    /**
     * Sorted so pos only moves forward; with the skip below, segments cover the line contiguously
     * from 0 to its length.
     */
    for (t in tokens.sortedBy { it.start }) {
      // Guard against a malformed/overlapping span rather than crash on substring bounds.
      if (t.start < pos || t.start > line.length) continue
      // A surface running past the line end is cut at the line end.
      val end = minOf(t.start + t.surface.length, line.length)
      appendPlain(out, line, pos, t.start)
      val surface = line.substring(t.start, end)
      val rawReading = t.reading?.takeIf { it.isNotBlank() && it != "*" }
      if (rawReading != null && ScriptDetector.containsKanji(surface)) {
        // Kana at the start and end of the surface that match the reading become plain segments.
        out += alignReading(surface, rawReading.toHiragana(), t.start)
      } else {
        appendPlain(out, line, t.start, end)
      }
      pos = end
    }
    appendPlain(out, line, pos, line.length)
    return if (out.any { it.reading != null }) out else null
  }

  /**
   * Segments every line with one detection context built from all [lines], keyed by line
   * index. Lines without segments are absent from the returned map.
   */
  fun segmentAll(
      lines: List<String>,
      convert: (String) -> List<RubyTextConverter.Token>,
  ): Map<Int, List<Segment>> {
    val ctx = LanguageDetector.detectContext(lines)
    return buildMap {
      lines.forEachIndexed { i, line ->
        segmentJapanese(line, ctx, convert)?.let { put(i, it) }
      }
    }
  }

  /**
   * Per-segment karaoke progress, indexed like [segments]. Returns `null` unless [mode] is
   * WORD_BY_WORD.
   *
   *  - When [lineProgress] has the same text as [text], each segment's progress comes from the
   *    slice of the line that contains the segment's start, via [LyricSlicer.progressFraction].
   *  - Otherwise the line's progress is linear between its start and end time (start from
   *    [lineProgress] or [harmStartMs], `null` if neither is known; end from [lineProgress],
   *    [harmEndMs] or start + 4 s) and is spread over the segments by their character offsets.
   */
  fun computeWordProgress(
      segments: List<Segment>,
      text: String,
      lineProgress: LyricCueLine?,
      harmStartMs: Long?,
      harmEndMs: Long?,
      mode: HighlightMode,
      kmpPositionMs: Long,
  ): List<Float>? {
    if (mode != HighlightMode.WORD_BY_WORD) return null
    val slices =
        lineProgress?.takeIf { it.text == text }?.let { it.toSlices() }
    if (slices != null) {
      return segments.map { seg ->
        val idx = slices.indexOfFirst { seg.start >= it.startIndex && seg.start < it.endIndex }
        if (idx < 0) 0f else progressFraction(
          slices[idx].startMs, slices[idx].endMs, slices.getOrNull(idx + 1)?.startMs, kmpPositionMs)
      }
    }
    // Unlike the slice path, an unknown start makes the whole result null.
    val lineStart = lineProgress?.startMs?.toLong() ?: harmStartMs ?: return null
    val lineEnd = lineProgress?.endMs?.toLong() ?: harmEndMs ?: (lineStart + 4000L)
    val progress =
        if (lineEnd <= lineStart) 1f
        else ((kmpPositionMs - lineStart).toFloat() / (lineEnd - lineStart)).coerceIn(0f, 1f)
    // E.g. text length 10 at progress 0.5 covers 5 chars, so a segment at 4..6 gets (5 - 4) / 2 =
    // 0.5.
    return segments.map { seg -> ratioWithin(seg.start, seg.end, text.length, progress) }
  }

  /**
   * Splits plain segments (no reading) into runs of ASCII letters/digits and single other
   * characters. Segments with a reading are kept as they are.
   */
  fun splitUnreadSegments(segments: List<Segment>): List<Segment> = buildList {
    for (seg in segments) {
      if (seg.reading != null) {
        add(seg)
        continue
      }
      var i = 0
      while (i < seg.text.length) {
        var j = i + 1
        // Only ASCII letter/digit runs stay together; "ab!c" gives "ab", "!", "c".
        if (isAsciiAlnum(seg.text[i])) {
          while (j < seg.text.length && isAsciiAlnum(seg.text[j])) j++
        }
        val piece = seg.text.substring(i, j)
        add(Segment(piece, null, seg.start + i, seg.start + j))
        i = j
      }
    }
  }

  /** True when [s] is not empty and consists only of kana (U+3040..U+30FF). */
  fun isHiraganaText(s: String): Boolean = s.isNotEmpty() && s.all { isHiraganaChar(it) }

  /**
   * The code check excludes kanji and full-width letters, which isLetterOrDigit accepts.
   */
  private fun isAsciiAlnum(c: Char): Boolean = c.code < 128 && c.isLetterOrDigit()

  private fun String.toHiragana(): String = RubyTextConverter.toHiragana(this)
  @JvmName("isHiraganaTextExt") private fun String.isHiraganaText(): Boolean = RubySegmenter.isHiraganaText(this)

  /** Splits [surface] into a leading kana part, the part carrying [reading] and a trailing kana
   * part, with offsets shifted by [start]. */
  private fun alignReading(surface: String, reading: String, start: Int): List<Segment> {
    // A reading that isn't all kana gives the surface no furigana.
    if (!reading.isHiraganaText()) return listOf(Segment(surface, null, start, start + surface.length))
    // toHiragana maps char for char, so sHira indices line up with surface.
    val sHira = surface.toHiragana()
    var prefix = 0
    while (prefix < surface.length && prefix < reading.length &&
        isHiraganaChar(surface[prefix]) && sHira[prefix] == reading[prefix]) prefix++
    var suffix = 0
    // Bounded by length minus prefix so the suffix never overlaps the prefix in either string.
    // E.g. 食べる read たべる: prefix 0, suffix 2, core "た", giving 食(た) and plain べる.
    while (suffix < surface.length - prefix && suffix < reading.length - prefix &&
        isHiraganaChar(surface[surface.length - 1 - suffix]) &&
        sHira[surface.length - 1 - suffix] == reading[reading.length - 1 - suffix]) suffix++
    val readingCore = reading.substring(prefix, reading.length - suffix)
    val out = mutableListOf<Segment>()
    fun appendRuby(from: Int, to: Int, reading: String?) {
      if (to <= from) return
      out += Segment(surface.substring(from, to), reading, start + from, start + to)
    }
    appendRuby(0, prefix, null)
    // An empty core leaves the middle part without a reading.
    appendRuby(prefix, surface.length - suffix, readingCore.ifEmpty { null })
    appendRuby(surface.length - suffix, surface.length, null)
    return out
  }

  private fun appendPlain(out: MutableList<Segment>, line: String, from: Int, to: Int) {
    if (to <= from) return
    out += Segment(line.substring(from, to), null, from, to)
  }

  /**
   * Covers both the hiragana and katakana blocks, so katakana also counts as kana here.
   */
  private fun isHiraganaChar(c: Char): Boolean = c in '\u3040'..'\u30ff'

  /** Maps [f] (clamped to 0..1) onto the alpha range 0.35..1. */
  fun toAlphaScale(f: Float): Float = 0.35f + 0.65f * f.coerceIn(0f, 1f)

  /**
   * Fraction (0..1) of the character range [start]..[end] covered when [progress] of a line of
   * [totalLen] characters is done. Without a usable range this is `1f` at full progress and
   * `0f` otherwise.
   */
  fun ratioWithin(start: Int, end: Int, totalLen: Int, progress: Float): Float =
    if (totalLen <= 0 || end <= start) { if (progress >= 1f) 1f else 0f }
    else (((progress.coerceIn(0f, 1f) * totalLen) - start) / (end - start)).coerceIn(0f, 1f)
}
