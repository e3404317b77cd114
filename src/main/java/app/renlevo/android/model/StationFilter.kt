package app.renlevo.android.model

// Pure helpers for newline-joined filter preferences and for prioritizing
// previously visited stations.
object StationFilter {
    // Splits a newline-joined value, dropping empty entries.
    fun splitLines(value: String?): List<String> = (value ?: "").split('\n').filter { it.isNotEmpty() }

    // Adds the line when absent, removes it when present.
    fun toggleLine(line: String, current: String?): String {
        val lines = splitLines(current).toMutableList()
        // remove drops only the first match, so a repeated stored line loses one copy per toggle.
        if (!lines.remove(line)) lines.add(line)
        // Removing the last line leaves an empty string.
        return lines.joinToString("\n")
    }

    // Moves visited stations to the front while preserving relative order in
    // both partitions.
    fun prioritizeStations(stations: List<RadioStation>, visitedIds: Set<String>): List<RadioStation> {
        // With nothing visited, the same list is returned unchanged.
        if (visitedIds.isEmpty()) return stations
        val (visited, others) = stations.partition { visitedIds.contains(it.id) }
        return visited + others
    }
}
