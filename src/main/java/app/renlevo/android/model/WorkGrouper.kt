package app.renlevo.android.model

import java.text.Normalizer

object WorkGrouper {

    private data class Resolved(
        val workName: String?,
        val movementNumber: Int?,
        val isFromTrustedTag: Boolean,
    )

    /** Repeated title-detected work names count as multi-work too. */
    fun isMultiWork(tracks: List<Track>): Boolean = hasRepeatedWork(tracks)

    /** True when a work name counted for grouping occurs on at least two tracks. */
    fun hasRepeatedWork(tracks: List<Track>): Boolean {
        val trusted = collectWorkNames(tracks)
        /**
         * With no counted names, no work can repeat, so the per-track pass is skipped.
         */
        if (trusted.isEmpty()) return false

        val counts = mutableMapOf<String, Int>()
        for (t in tracks) {
            val raw = resolveTrack(t).workName ?: continue
            // Title-detected names reach the set only after two hits, so one trusted tag still
            // needs a second track here.
            if (raw in trusted) counts[raw] = (counts[raw] ?: 0) + 1
        }
        return counts.values.any { n -> n >= 2 }
    }

    /** Consecutive tracks with the same work become a group; null means a plain list. */
    fun groupIntoWorks(tracks: List<Track>): List<WorkGroup> {
        if (tracks.isEmpty()) return emptyList()
        // No repeated work gives one unnamed group holding every track in album order.
        if (!hasRepeatedWork(tracks)) return listOf(WorkGroup(null, tracks))

        val borne = collectWorkNames(tracks)
        val groups = mutableListOf<WorkGroup>()
        var current: MutableList<Pair<Track, Int?>> = mutableListOf()
        var currentName: String? = null
        // A null name is a valid group key, so this flag is what lets the first group start and
        // flush.
        var hasCurrent = false

        fun flush() {
            if (hasCurrent && current.isNotEmpty()) {
                groups.add(WorkGroup(currentName, sortByMovement(current)))
                current = mutableListOf()
            }
        }

        for (t in tracks) {
            val res = resolveTrack(t)
            // Names not counted become null, so stray or one-off tracks merge into unnamed runs.
            val name = res.workName?.takeIf { it in borne }
            if (!hasCurrent || currentName != name) {
                flush()
                currentName = name
                hasCurrent = true
            }
            // Unnamed runs get no movement number, so sorting keeps their album order.
            current.add(t to (if (name != null) res.movementNumber else null))
        }
        flush()
        return groups
    }

    fun resolveWorkName(track: Track): String? = findWorkName(track)?.trim()?.takeIf { it.isNotEmpty() }

    fun resolveWorkAndMovement(track: Track): Pair<String?, Int?> {
        val resolved = resolveTrack(track)
        return resolved.workName to resolved.movementNumber
    }

    /**
     * A track's title names a movement when its explicit movement tag is not part of the work
     * name, or when the title is the work name followed by ':' and more text,
     * such as "Concerto for Piano: I. Allegro".
     */
    fun isMovementTitle(track: Track): Boolean {
        val work = track.workName?.trim() ?: return false
        if (work.isEmpty()) return false

        val explicitMovement = track.movementNames.firstOrNull()?.trim()
        // Accents are folded so a tag "Boléro" still matches the work name "Bolero".
        if (!explicitMovement.isNullOrEmpty() && !foldAccents(work).contains(foldAccents(explicitMovement))) return true

        val title = track.title.trim()
        if (title.length > work.length &&
            title.lowercase().startsWith(work.lowercase())
        ) {
            val rest = title.substring(work.length).trim()
            if (rest.startsWith(":")) return true
        }
        return false
    }

    /** Prefer the explicit movement tag, then the title marker, then parser fallback. */
    private fun findWorkName(track: Track): String? {
        // Order: movement tag, text after the colon, then the parser's movement name from the work
        // tag, then from the title.
        track.movementNames.firstOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        if (isMovementTitle(track)) return extractMovementTitle(track)

        for (s in listOf(track.workName, track.title)) {
            if (!s.isNullOrBlank()) TitleParser.parse(s)?.let { return it.movementName }
        }
        return null
    }

    /**
     * Collect work names counted for grouping:
     * trusted tags immediately plus title-detected names that occur at least twice.
     */
    private fun collectWorkNames(tracks: List<Track>): Set<String> {
        val trusted = mutableSetOf<String>()
        val candidates = mutableMapOf<String, Int>()
        for (t in tracks) {
            val res = resolveTrack(t)
            val work = res.workName ?: continue
            // A trusted tag counts after one track; a title-detected name needs two.
            if (res.isFromTrustedTag) trusted += work else candidates[work] = (candidates[work] ?: 0) + 1
        }
        return trusted + candidates.filterValues { it >= 2 }.keys
    }

    // --- Movement number extraction ---

    private fun resolveTrack(track: Track): Resolved {
        val rawTag = track.workName?.takeIf { it.isNotBlank() }
        if (rawTag != null) {
            if (isMovementTitle(track)) {
                // The tag number wins; otherwise "Concerto: II. Adagio" yields the number parsed
                // from "II. Adagio".
                val number = track.movementNumber ?: extractMovementTitle(track)?.let { TitleParser.parseNumber(it) }
                return Resolved(rawTag, number, isFromTrustedTag = true)
            }
            // A work tag that itself parses as work plus movement is treated as title-detected.
            val parsed = TitleParser.parse(rawTag)
            return if (parsed != null) {
                Resolved(parsed.workName, parsed.movementNumber, isFromTrustedTag = false)
            } else {
                Resolved(rawTag, track.movementNumber, isFromTrustedTag = true)
            }
        }

        val parsed = TitleParser.parse(track.title)
        return if (parsed != null) {
            Resolved(parsed.workName, track.movementNumber ?: parsed.movementNumber, isFromTrustedTag = false)
        } else {
            Resolved(null, track.movementNumber, isFromTrustedTag = false)
        }
    }

    private fun extractMovementTitle(track: Track): String? {
        val work = track.workName?.trim() ?: return null
        if (work.isEmpty()) return null
        val title = track.title.trim()
        if (!title.lowercase().startsWith(work.lowercase())) return null
        val rest = title.substring(work.length).trim()
        if (!rest.startsWith(":")) return null
        return rest.drop(1).trim().takeIf { it.isNotEmpty() }
    }

    private fun foldAccents(s: String): String {
        val nfd = Normalizer.normalize(s, Normalizer.Form.NFD)
        // NFD splits "é" into "e" plus a combining mark, which this removes.
        return nfd.replace(Regex("\\p{Mn}+"), "").lowercase()
    }

    /** Sort by movement number, preserving album order for null or ties. */
    fun sortByMovement(pairs: List<Pair<Track, Int?>>): List<Track> =
        pairs.withIndex()
            .sortedWith(compareBy<IndexedValue<Pair<Track, Int?>>> { it.value.second ?: Int.MAX_VALUE }
                .thenBy { it.index })
            .map { it.value.first }
}
