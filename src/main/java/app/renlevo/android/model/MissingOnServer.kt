package app.renlevo.android.model

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The note on a downloaded song that the server no longer has. */
object MissingOnServer {
    /** "No longer on the server since Dec 3, 2026", or null while the server has the song ([sinceMillis] null). */
    fun missingLabel(sinceMillis: Long?, pattern: String?, zone: ZoneId?): String? {
        sinceMillis ?: return null
        val date = DateTimeFormatter.ofPattern(pattern ?: "MMM d, yyyy", Locale.getDefault())
            .format(Instant.ofEpochMilli(sinceMillis).atZone(zone ?: ZoneId.systemDefault()))
        return "No longer on the server since $date"
    }
}
