/*
 * Keeps the palette rows whose title contains the trimmed query, ignoring case and accents. A
 * blank query keeps every row.
 */
package app.renlevo.desktop.scenes

import java.text.Normalizer
import java.util.Locale

internal object CommandFilter {
    fun filter(list: List<CommandEntry>, query: String): List<CommandEntry> =
        list.filter { matches(it.title, query) }

    fun matches(label: String, query: String): Boolean {
        val needle = normalize(query.trim())
        if (needle.isEmpty()) {
            return true
        }
        return normalize(label).contains(needle)
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex strips
     * those marks, so "Café" matches "cafe".
     */
    private fun normalize(s: String) =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
}
