package app.renlevo.desktop.rockbox

import java.util.Locale

/** One failed or skipped track of a sync, as listed in the sync report. */
data class RockboxSendIssue(
    val id: String,
    val title: String,
    val artist: String,
    val kind: IssueKind,
    val reason: String,
    val path: String? = null,
    val atMs: Long = System.currentTimeMillis()
) {
    enum class IssueKind(val wire: String) { FAILED("failed"), SKIPPED("skipped") }

    companion object {
        /** Whether [e] looks like a transient network error. */
        fun isRetryable(e: Throwable?): Boolean = when (e) {
            null -> false
            is java.net.SocketTimeoutException,
            is java.net.UnknownHostException,
            is java.net.ConnectException,
            is java.net.NoRouteToHostException,
            is javax.net.ssl.SSLException -> true
            is java.io.IOException -> {
                val msg = (e.message ?: "").lowercase()
                "connection reset" in msg || "unexpected end of stream" in msg ||
                    "connection closed" in msg || "broken pipe" in msg
            }
            else -> false
        }

        /**
         * "The request timed out." becomes "The request timed out. (after one retry)".
         */
        fun markRetried(reason: String): String = "$reason (after one retry)"

        /** The exception reworded as one short sentence for the report. */
        fun failureReason(e: Throwable?): String = when (e) {
            // SocketTimeoutException is an IOException, so its branch must come before the
            // IOException one or it would read as a lost connection.
            null -> "The transfer did not finish."
            is java.net.SocketTimeoutException -> "The request timed out."
            is java.net.UnknownHostException,
            is java.net.ConnectException,
            is java.io.IOException -> "The network connection was lost."
            else -> e.message?.takeIf { it.isNotBlank() } ?: "The transfer did not finish."
        }

        /** Plain-text sync report; [unlisted] counts issues left out of [issues]. */
        fun buildReport(
            issues: List<RockboxSendIssue>,
            unlisted: Int,
            failed: Int,
            skipped: Int,
            atMs: Long = System.currentTimeMillis()
        ): String {
            // SimpleDateFormat is not thread-safe, so a new one is made for each report. Times use
            // the default time zone.
            val formatter = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val lines = mutableListOf<String>()
            lines.add("RenleVo sync issues, ${formatter.format(java.util.Date(atMs))}")
            lines.add("$failed failed, $skipped skipped")
            if (unlisted > 0) {
                lines.add("$unlisted more are not listed (list cap reached)")
            }
            // The blank line separates the header from the tab-separated rows.
            lines.add("")
            for (issue in issues) {
                val row = StringBuilder()
                row.append(formatter.format(java.util.Date(issue.atMs))).append('\t')
                // A row reads time, FAILED or SKIPPED, "title - artist", reason, then the path if
                // present.
                row.append(issue.kind.wire.uppercase()).append('\t').append(issue.title)
                if (issue.artist.isNotEmpty()) {
                    row.append(" - ").append(issue.artist)
                }
                row.append('\t').append(issue.reason)
                issue.path?.let { row.append('\t').append(it) }
                lines.add(row.toString())
            }
            return lines.joinToString("\n")
        }
    }
}
