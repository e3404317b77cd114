package app.renlevo.android.model

/**
 * Derives the Info sheet's "Credits" block from a [Track]: its structured contributors, grouped
 * by role and ordered in a fixed canonical order. Pure functions over the model, with no Android
 * dependencies.
 */
object TrackCreditBuilder {
    /** Canonical credit-line order; roles not listed fall through to alphabetical after these. */
    private val roleOrder = listOf(
        "performer", "composer", "lyricist", "arranger", "conductor", "producer", "engineer",
        "mixer", "remixer", "djmixer", "director",
    )

    /**
     * Credit groups in display order, each `role → names`. Identical entries are de-duplicated per
     * role (case-insensitive). Blank roles/names are dropped. When [excludeComposer] is true,
     * `composer` entries are omitted.
     */
    fun groupCredits(track: Track, excludeComposer: Boolean): List<TrackCreditGroup> {
        // Only the per-role name lists depend on this map's order: names keep the contributors'
        // order. Role order is rebuilt below.
        val rolesInOrder = linkedMapOf<String, MutableList<String>>()
        val seenPerRole = HashMap<String, MutableSet<String>>()
        for (credit in track.contributors) {
            // Lower-casing merges "Composer" and "composer" into one group and lets them match
            // roleOrder and the composer exclusion.
            val role = credit.role.trim().lowercase()
            val name = credit.name.trim()
            if (role.isEmpty() || name.isEmpty()) continue
            if (role == "composer" && excludeComposer) continue
            // The sub-role, when present, is appended in parentheses after the name.
            val sub = credit.subRole?.trim().orEmpty()
            val line = if (sub.isEmpty()) name else "$name ($sub)"
            val seen = seenPerRole.getOrPut(role) { mutableSetOf() }
            // The duplicate key is the whole lower-cased line, sub-role included. "Ann (Vocals)"
            // and "ann (vocals)" collapse to the first spelling, while "Ann (guitar)" stays.
            if (seen.add(line.lowercase())) rolesInOrder.getOrPut(role) { mutableListOf() }.add(line)
        }
        // Listed roles keep canonical order, then the rest sorted, e.g. {zeta, composer, alpha} →
        // composer, alpha, zeta.
        val ordered = roleOrder.filter { it in rolesInOrder } +
            rolesInOrder.keys.filterNot { it in roleOrder }.sorted()
        // getValue cannot fail: every role in ordered came from rolesInOrder's keys.
        return ordered.map { TrackCreditGroup(it, rolesInOrder.getValue(it)) }
    }

    /** Friendly label for a structured credit role ("performer" → "Performer"). Unknown roles pass through capitalized. */
    fun roleLabel(role: String): String = when (role.lowercase()) {
        "performer" -> "Performer"
        "composer" -> "Composer"
        "lyricist" -> "Lyricist"
        "arranger" -> "Arranger"
        "conductor" -> "Conductor"
        "producer" -> "Producer"
        "engineer" -> "Engineer"
        "mixer" -> "Mixer"
        "remixer" -> "Remixer"
        "djmixer" -> "DJ Mixer"
        "director" -> "Director"
        else -> capitalizeFirst(role)
    }

    /** Upper-cases the first character, leaving the rest unchanged. */
    fun capitalizeFirst(text: String): String = text.replaceFirstChar { it.uppercaseChar() }
}
