/*
 * Builds short display strings: one line of counts from a write summary, and a condensed view of
 * search output.
 */
package app.renlevo.desktop.scenes

import app.renlevo.desktop.librarydoctor.LibraryDoctorController

internal object LibraryDoctorSummaries {
    fun writeScan(summary: LibraryDoctorController.Summary): String {
        // The written count always appears, even at zero; failed and skipped counts appear only
        // when above zero.
        val parts = mutableListOf("${summary.written} written")
        if (summary.failed > 0) parts.add("${summary.failed} failed")
        if (summary.excluded > 0) parts.add("${summary.excluded} skipped")
        // Comparing with true treats a null scanTriggered as no rescan; for example 5 written, 2
        // excluded, true gives "5 written · 2 skipped · server rescan started".
        if (summary.scanTriggered == true) parts.add("server rescan started")
        return parts.joinToString(" · ")
    }

    // Strips leading "[...]" tags from each line and keeps the first three non-empty lines.
    fun searchResults(text: String): String =
        text
            .lines()
            .map { line ->
                var value = line.trim()
                // Example: "[00:12][ar] Hello" loses both tags and becomes "Hello"; a line
                // starting with "[" but holding no "]" is kept as is.
                while (value.startsWith("[") && value.contains(']')) {
                    value = value.substring(value.indexOf(']') + 1).trim()
                }
                value
            }.filter { it.isNotEmpty() }
            .take(3)
            .joinToString(" / ")
}
