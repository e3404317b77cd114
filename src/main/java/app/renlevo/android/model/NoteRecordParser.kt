/*
 * Separates structured record lines from the human-written note text in a free-text comment.
 * findRecord scans the lines for the first "nb1:" line that parseRecord accepts. extractNoteText
 * then picks one of three cleanup paths: flag-marked comments go to PlaylistFlags, comments
 * holding a valid record lose their record and header lines, and any other comment loses only its
 * auto-import lines. The object holds no mutable state, so calls need no order.
 */
package app.renlevo.android.model

object NoteRecordParser {
    private const val PREFIX_V1 = "nb1:"

    private const val AUTO_IMPORT_PREFIX = "Auto-imported from '"
    private const val AUTO_IMPORT_SUFFIX = "'"

    /**
     * Only the first valid record is returned; prefixed lines with the wrong field count or a
     * negative time are skipped rather than failing the search.
     */
    fun findRecord(comment: String?): CommentText? {
        if (comment.isNullOrBlank()) return null
        return lines(comment).map { it.trim() }
            .filter { it.startsWith(PREFIX_V1) }
            .mapNotNull { parseRecord(it) }
            .firstOrNull()
    }

    fun hasRecord(comment: String?): Boolean {
        return findRecord(comment) != null
    }

    fun extractNoteText(comment: String?): String? {
        if (comment.isNullOrBlank()) return null

        // Flag markers take precedence, so record and auto-import lines are not stripped on this
        // path.
        if (PlaylistFlags.hasFlagMarker(comment)) {
            val text = PlaylistFlags.stripFlagLines(comment)
            return text.ifBlank { null }
        }

        val record = findRecord(comment)
        if (record == null) return stripAutoImportLines(comment.orEmpty())

        return lines(comment)
            .filterNot { isRecordOrHeaderLine(it) }
            .joinToString("\n")
            .trim()
            .ifBlank { null }
    }

    /**
     * "Auto-imported from 'x'" matches, while "Auto-imported from ''" fails the length check
     * because nothing lies between the quotes.
     */
    fun isAutoImportLine(line: String): Boolean {
        val trimmed = line.trim(' ', '\t')
        return trimmed.startsWith(AUTO_IMPORT_PREFIX) &&
            trimmed.endsWith(AUTO_IMPORT_SUFFIX) &&
            trimmed.length > AUTO_IMPORT_PREFIX.length + AUTO_IMPORT_SUFFIX.length
    }

    /**
     * "nbx:" passes, but "nb:" fails because its colon sits at index 2; every "nb1:" line passes,
     * so malformed record lines are dropped too once a valid record exists.
     */
    fun isTypeHeaderLine(line: String): Boolean {
        val trimmed = line.trim()
        if (!trimmed.startsWith("nb")) return false
        val colon = trimmed.indexOf(':')
        if (colon <= 2) return false
        val type = trimmed.substring(2, colon)
        return type.all { it.isLetterOrDigit() }
    }

    private fun lines(comment: String?): Sequence<String> {
        return comment.orEmpty().lineSequence()
    }

    // A record line has six non-blank colon-separated fields, the last a non-negative number.
    private fun parseRecord(record: String): CommentText? {
        val parts = record.split(':')
        if (parts.size != 6) return null
        if (parts[0] != PREFIX_V1.removeSuffix(":")) return null
        if (parts.any { it.isBlank() }) return null
        val timeMs = parts[5].toIntOrNull() ?: return null
        if (timeMs < 0) return null

        return CommentText(
            type = parts[1],
            center = parts[2],
            owner = parts[3],
            sid = parts[4],
            timeMs = timeMs,
        )
    }

    private fun isRecordOrHeaderLine(line: String): Boolean {
        val trimmed = line.trim()
        return (trimmed.startsWith(PREFIX_V1) && parseRecord(trimmed) != null) ||
            isTypeHeaderLine(trimmed)
    }

    /**
     * When the prefix is absent, the comment comes back untrimmed.
     */
    private fun stripAutoImportLines(comment: String): String? {
        if (!comment.contains(AUTO_IMPORT_PREFIX)) return comment
        return comment.split('\n')
            .filterNot { isAutoImportLine(it) }
            .joinToString("\n")
            .trim()
            .ifEmpty { null }
    }
}
