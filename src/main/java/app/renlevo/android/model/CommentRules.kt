/*
 * Builds and reads the text kept in playlist comments. It classifies comments by their `nb1:`
 * record, replaces pending command lines with a fresh reroll command, and names and describes the
 * control playlist from a prefix that commonPrefix can derive.
 */
package app.renlevo.android.model

object CommentRules {
    fun isControlCommand(comment: String?): Boolean =
        NoteRecordParser.findRecord(comment)?.text?.equals("control", ignoreCase = true) == true

    /** Drops any pending command lines and appends a new reroll command. */
    fun mergeRerollCommand(existing: String?, slot: String, nonce: String): String? {
        if (nonce.isBlank() || slot.isBlank()) return null
        val command = "nb1:cmd:reroll:$slot:$nonce"
        val base = existing.orEmpty()
        if (base.isBlank()) return command
        // Only lines that split into exactly five non-blank colon fields are dropped; other lines,
        // such as plain notes or "nb1:cmd:x", stay in order. For example, "hi\nnb1:cmd:reroll:a:1"
        // with slot b and nonce 2 gives "hi\nnb1:cmd:reroll:b:2".
        val kept = base.lines()
            .filterNot { line ->
                val t = line.trim()
                t.startsWith("nb1:cmd:") && parsePending(t) != null
            }
        return (kept + command).joinToString("\n")
    }

    data class Pending(val command: String, val slot: String, val nonce: String)

    private fun parsePending(line: String): Pending? {
        val parts = line.split(':')
        if (parts.size != 5 || parts[0] != "nb1" || parts[1] != "cmd") return null
        if (parts.any { it.isBlank() }) return null
        return Pending(parts[2], parts[3], parts[4])
    }

    /** A generated playlist (its comment holds an `nb1:` record) is not a mirror target. */
    fun isMirrorComment(comment: String?): Boolean = NoteRecordParser.hasRecord(comment)

    fun controlPlaylistName(prefix: String): String = "${prefix}RenleVo control"

    fun controlPlaylistDescription(prefix: String): String =
        "RenleVo uses this playlist to talk to the Mixes plugin. Safe to delete if you do not use RenleVo.\nnb1:control:control:$prefix:ready:0"

    /**
     * Fewer than two non-blank values give "". If any value equals the shared prefix, the result
     * is also "", so ["A","AB"] gives "" while ["A-x","A-y"] gives "A-".
     */
    fun commonPrefix(values: List<String>): String {
        val cleaned = values.filter { it.isNotBlank() }
        if (cleaned.size < 2) return ""
        var prefix = cleaned.first()
        for (value in cleaned.drop(1)) {
            prefix = prefix.commonPrefixWith(value)
            if (prefix.isEmpty()) return ""
        }
        if (cleaned.any { it == prefix }) return ""
        return prefix
    }
}
