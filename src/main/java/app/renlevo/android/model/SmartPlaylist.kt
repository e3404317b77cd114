/*
 * Serializable description of a rule-based playlist: its rules, how they combine (match mode), the
 * order of results, and an optional item limit.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

/** Rule-based dynamic playlist. */
@Serializable
data class SmartPlaylist(
    val id: String,
    val name: String,
    val rules: List<SmartRule> = emptyList(),
    val match: Match = Match.ALL,
    val sort: Sort = Sort.DATE_ADDED_DESC,
    val limit: Int? = null,
) {
    @Serializable enum class Match { ALL, ANY }

    /**
     * Entries serialize by constant name, not by label, so renaming an entry changes stored data
     * while editing a label does not.
     */
    @Serializable
    @Suppress("EnumEntryName")
    enum class Sort(val label: String) {
        DATE_ADDED_DESC("Newest first"),
        RATING_DESC("Highest rated"),
        PLAY_COUNT_DESC("Most played"),
        TITLE_ASC("Title A-Z"),
        YEAR_DESC("Year"),
        RANDOM("Random"),
    }
}
