package app.renlevo.android.model.settings

/**
 * One searchable settings target. [title] is the target control's display name;
 * [keywords] are hidden search-only terms. [onlyOn]/[filledOnly]/[compactOnly]
 * are visibility flags for the entry. [landsOn]/[landsOnOnlyOn] name the row
 * the hit resolves to instead of [title].
 */
data class SettingsSearchEntry(
    val title: String,
    val keywords: List<String>,
    val section: SettingsScreen,
    /** Android resource name backing [title], if any. */
    val resourceName: String? = null,
    val onlyOn: FormFactor? = null,
    val filledOnly: Boolean = false,
    val compactOnly: Boolean = false,
    /** Label used in place of [title] when set. */
    val landsOn: String? = null,
    /** When set, [landsOn] replaces [title] only on that form factor. */
    val landsOnOnlyOn: FormFactor? = null,
    /** Set by the catalogue on the Now Playing artwork entries. */
    val pinned: Boolean = false,
) {
    /**
     * A null landsOnOnlyOn applies landsOn on every form factor. Example: landsOnOnlyOn = TV gives
     * landsOn on TV and title on PHONE.
     */
    fun labelFor(formFactor: FormFactor): String =
        if (landsOn != null && (landsOnOnlyOn == null || landsOnOnlyOn == formFactor)) landsOn else title

    /**
     * Since the label can vary, one entry may produce different keys per form factor.
     */
    fun keyFor(formFactor: FormFactor): String = RowKeys.rowKey(section, labelFor(formFactor))

    /**
     * Whether every whitespace-separated token of [query] occurs, case-insensitively,
     * in [title], [label] or [keywords]. A blank query never matches.
     */
    fun matches(query: String, label: String): Boolean {
        // Only space, tab and newline split tokens; empty pieces from repeated separators are
        // dropped, and no token can span two joined fields.
        val tokens = query.split(' ', '\t', '\n').filter(String::isNotBlank)
        if (tokens.isEmpty()) return false
        val haystack = "$title $label ${keywords.joinToString(" ")}".lowercase()
        return tokens.all { haystack.contains(it.lowercase()) }
    }
}
