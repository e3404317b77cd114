/*
 * Cleans biography text: it keeps what comes before the first link and, when that part is blank,
 * strips only the read-more link instead; nonBlankBio turns null or blank results into null.
 */
package app.renlevo.android.api.enrich

fun cleanBio(s: String): String {
    val trimmed = s.substringBefore("<a href=").trim()
    if (trimmed.isNotBlank()) return trimmed
    return LAST_FM_READ_MORE_RE.replace(s, "").trim()
}

fun nonBlankBio(s: String?): String? {
    if (s == null) return null
    val c = cleanBio(s).trim()
    if (c.isBlank()) return null
    return c
}

private val LAST_FM_READ_MORE_RE = Regex(
    """<a\s+href="[^"]*"\s*>\s*Read more on Last\.fm\s*</a>\.?""",
    RegexOption.IGNORE_CASE,
)
