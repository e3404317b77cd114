/*
 * Turns buffered log entries into a plain-text report and names the file it is saved as. renderLog
 * keeps the entries inside the time window and drops those whose channel the caller rejects. It
 * formats each entry with a local time and a channel tag, and passes every message and extra line
 * through Redactor.sanitize with the token and host.
 */
package app.renlevo.android.model.diag

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object DiagLog {
    private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
    private val FILE_NAME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm")

    /**
     * The name has minute resolution, so two exports in the same minute get the same name.
     */
    fun logFileName(timestampMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        "renlevo-log-${FILE_NAME_FORMAT.format(Instant.ofEpochMilli(timestampMs).atZone(zone))}.txt"

    fun renderLog(
        entries: List<LogBuffer.Entry>,
        nowMs: Long,
        token: String?,
        host: String?,
        lines: List<String> = emptyList(),
        keep: (DiagChannel) -> Boolean = { true },
        zone: ZoneId = ZoneId.systemDefault(),
        windowMs: Long = 30 * 60 * 1000L,
    ): String {
        // Entries exactly at the cutoff are kept; the default window is 30 minutes.
        val cutoff = nowMs - windowMs
        val recent = entries.filter { it.atMs >= cutoff }
        // Entries without a channel are always kept; the filter applies to channels only.
        val body = recent
            .filter { it.channel == null || keep(it.channel) }
            .joinToString("\n") { entry -> formatEntry(zone, token, host, entry) }
        // The extra lines come first, followed by the recent entries.
        return (lines.map { Redactor.sanitize(it, token, host) } + body).joinToString("\n").trimEnd() + "\n"
    }

    private fun formatEntry(zone: ZoneId, token: String?, host: String?, entry: LogBuffer.Entry): String {
        val stamp = TIME_FORMAT.format(Instant.ofEpochMilli(entry.atMs).atZone(zone))
        // Entries without a channel are labelled general.
        val level = entry.channel?.name?.lowercase() ?: "general"
        return "$stamp  [app.renlevo/$level]  ${Redactor.sanitize(entry.message, token, host)}"
    }
}
