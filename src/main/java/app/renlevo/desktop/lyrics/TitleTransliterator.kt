/*
 * Produces Latin-script alternatives for titles with a lazily created ICU Any-Latin
 * transliterator. It skips titles whose language is not detected or is judged Japanese.
 * transliterateAll builds one detection context from the whole list and returns entries only for
 * the indexes that yield an alternate.
 */
package app.renlevo.desktop.lyrics

import app.renlevo.android.model.LanguageDetector
import com.ibm.icu.text.Transliterator

/** Transliterates titles to the Latin alphabet using ICU. */
object TitleTransliterator {
    /**
     * Null when ICU cannot create Any-Latin, in which case transliterateText returns null.
     */
    private val transliterator: Transliterator? by lazy { createTransliterator() }

    fun transliterate(title: String, context: LanguageDetector.DetectionContext): String? {
        val language = LanguageDetector.detectLanguage(title, context) ?: return null
        if (LanguageDetector.isJapanese(title, language)) return null
        val transliterated = runCatching { transliterateText(title.trim()) }.getOrNull()
        // Errors during transliteration become null instead of throwing, and pickDistinctAlternate
        // decides the result from the original title and that possibly null suggestion.
        return LanguageDetector.pickDistinctAlternate(original = title, suggestion = transliterated)
    }

    fun transliterateAll(titles: List<String>): Map<Int, String> {
        // Build language detection context from all titles
        val context = LanguageDetector.detectContext(titles)
        return buildMap {
            titles.forEachIndexed { index, title ->
                transliterate(title, context)?.let { put(index, it) }
            }
        }
    }

    private fun transliterateText(text: String): String? {
        return transliterator?.transform(text)
    }

    private fun createTransliterator(): Transliterator? =
        runCatching { Transliterator.getInstance("Any-Latin") }.getOrNull()
}
