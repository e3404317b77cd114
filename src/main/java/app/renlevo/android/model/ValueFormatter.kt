package app.renlevo.android.model

import java.io.File
import java.io.InputStream

/**
 * Furigana for lyric lines: kuromoji tokens turned into ruby segments ([segmentsFor]) or into
 * lines with their readings ([textsFor]). The tokenizer is built on first use from the
 * dictionary bundled with kuromoji-ipadic, else from one installed under [dictionaryRoot];
 * without either, lines get no furigana. [inputStreams] is the archive source for an install.
 */
class ValueFormatter(
    private val dictionaryRoot: File,
    private val inputStreams: (() -> InputStream)? = null,
) {
    private val tokenizer: ((String) -> List<RubyTextConverter.Token>)? by lazy {
        runCatching {
            when {
                isAvailable() -> JapaneseTokenizers.createDefaultTokenizer()
                KuromojiDictionaryInstaller.isInstalled(dictionaryRoot) ->
                    JapaneseTokenizers.createFileTokenizer(KuromojiDictionaryInstaller.dictionaryDir(dictionaryRoot))
                else -> null
            }
        }.getOrNull()
    }

    fun segmentsFor(lines: List<String>): Map<Int, List<RubySegmenter.Segment>> =
        tokenizer?.let { RubySegmenter.segmentAll(lines, it) } ?: emptyMap()

    fun textsFor(lines: List<String>): Map<Int, String> =
        tokenizer?.let { RubyTextConverter.convertAllReadings(lines, it) } ?: emptyMap()

    companion object {
        fun isAvailable(): Boolean = JapaneseTokenizers.dictionariesAvailable()
    }
}
