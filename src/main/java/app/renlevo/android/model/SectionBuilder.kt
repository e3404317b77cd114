package app.renlevo.android.model

import java.util.Locale

/** Groups albums into titled sections. */
object SectionBuilder {

    /** Canonical section order; anything else sorts after by key. */
    private val sectionOrder = listOf(
        "album", "ep", "single", "live", "compilation", "soundtrack", "remix", "demo"
    )

    /** Secondary release types; an album carrying any of them is filed only under those. */
    private val secondaryTypeNames = setOf(
        "compilation", "soundtrack", "spokenword", "interview", "audiobook",
        "audio drama", "live", "remix", "dj-mix", "mixtape/street", "demo", "field recording"
    )

    /** One titled section: a sectionTitle key and its member albums. */
    data class Section(val key: String, val albums: List<Album>) {
        // The title is computed on each read, so it always follows sectionTitle for the key.
        val title: String get() = sectionTitle(key)
    }

    /** Human title for a section key (capitalized fallback for unknowns). */
    fun sectionTitle(key: String): String = when (key) {
        "album" -> "Albums"
        "single" -> "Singles"
        "ep" -> "EPs"
        "live" -> "Live"
        "compilation" -> "Compilations"
        "soundtrack" -> "Soundtracks"
        "remix" -> "Remixes"
        "demo" -> "Demos"
        else -> key.replaceFirstChar { it.uppercase() }
    }

    /** "Discography" for several sections, otherwise the single section's title. */
    fun headerTitle(sections: List<Section>): String = when {
        sections.size > 1 -> "Discography"
        // With no sections the header still reads "Albums".
        sections.isEmpty() -> sectionTitle("album")
        else -> sections.single().title
    }

    /**
     * Build titled sections for one artist's albums. Grouped mode splits by
     * release type with multi-type folding and canonical section order;
     * ungrouped mode collapses to a single "Albums" section (none when there
     * are no albums).
     */
    fun buildSections(albums: List<Album>, byReleaseType: Boolean): List<Section> =
        if (byReleaseType) groupByType(albums) else {
            if (albums.isEmpty()) emptyList() else listOf(Section("album", albums))
        }

    /**
     * Group by release type. Multi-type albums ("Album; Compilation") go only
     * into their secondary type sections when any secondary type is present,
     * and drop "album" when it comes with other types. When no album has a
     * release type, everything falls back to a single albums section.
     */
    fun groupByType(albums: List<Album>): List<Section> {
        if (albums.isEmpty()) return emptyList()
        // This applies only when every album lacks types. One typed album switches all of them to
        // per-type grouping, and untyped albums are filed under "album".
        if (albums.all { it.releaseTypes.isEmpty() }) return listOf(Section("album", albums))

        val buckets = LinkedHashMap<String, MutableList<Album>>()
        for (album in albums) {
            // Albums whose types all filter away, such as only "mp3", also fall back to "album".
            val types = normalizeTypes(album.releaseTypes).ifEmpty { listOf("album") }
            val secondaries = types.filter { it in secondaryTypeNames }
            var effective = types
            // For example, "album; ep" is filed under "ep" only. "album; compilation" is filed
            // under "compilation" through secondaries.
            if (effective.size > 1 && effective.contains("album")) {
                effective = effective.filter { it != "album" }
            }
            val keys = if (secondaries.isNotEmpty()) secondaries else effective
            // An album with several keys appears in each of those sections.
            for (k in keys) buckets.getOrPut(k) { mutableListOf() }.add(album)
        }

        val result = mutableListOf<Section>()
        for (key in sectionOrder) {
            // remove() leaves only the unlisted keys in buckets for the sorted pass below.
            buckets.remove(key)?.let { result.add(Section(key, it)) }
        }
        // Any types outside sectionOrder sort after by key.
        for ((key, list) in buckets.entries.sortedWith(SectionKeyComparator())) {
            result.add(Section(key, list))
        }
        return result
    }

    /** Split joined types, lowercase, de-dupe, drop noise/format tokens. */
    private fun normalizeTypes(raw: List<String>): List<String> {
        // LinkedHashSet drops repeated tokens and keeps them in first-seen order.
        val out = LinkedHashSet<String>()
        for (entry in raw) {
            // Both ';' and ',' separate types inside one entry, as in "Album, Live".
            for (piece in entry.split(';', ',')) {
                // Locale.ROOT keeps lowercasing the same whatever the device locale is.
                val token = piece.trim().lowercase(Locale.ROOT)
                if (token.isNotEmpty()) out.add(token)
            }
        }
        return ReleaseTypes.filterTypes(out.toList())
    }
}
