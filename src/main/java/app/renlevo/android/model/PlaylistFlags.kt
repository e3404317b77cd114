/*
 * Recognizes, builds and selects playlists marked as lyrics-flag lists. filterFlagged keeps the
 * owner's playlists and prefers those whose comment has the marker line. It falls back to the
 * fixed name only when none do, then sorts oldest first. buildComment writes the marker that
 * hasFlagMarker reads back.
 */
package app.renlevo.android.model

object PlaylistFlags {
    /** Suffix added to a playlist comment to mark it as a RenleVo lyrics flag playlist. */
    private const val FLAG_COMMENT_SUFFIX = "\nnbflags1:lyrics"

    private const val FLAG_NAME = "RenleVo \u00b7 Flagged lyrics"

    /**
     * hasFlagMarker: detect the RenleVo lyric flag marker as a whole line.
     */
    fun hasFlagMarker(comment: String?): Boolean {
        if (comment.isNullOrEmpty()) return false
        // Only a whole trimmed line counts, so the marker embedded in other text is ignored and a
        // trailing "\r" still matches.
        return comment.split('\n').any { it.trim() == "nbflags1:lyrics" }
    }

    fun filterFlagged(playlists: List<Playlist>, owner: String): List<Playlist> {
        val me = owner.trim()
        // A blank owner returns nothing rather than matching every ownerless playlist.
        if (me.isEmpty()) return emptyList()
        val mine = playlists.filter { playlist -> playlist.matchesOwner(me) }
        val byComment = mine.filter { hasFlagMarker(it.comment) }
        // The name fallback applies only when no playlist carries the comment marker.
        val matched = byComment.ifEmpty {
            mine.filter { it.name == FLAG_NAME }
        }
        return matched.sortedWith { left, right -> compareByCreated(left, right) }
    }

    fun isUnflagged(playlist: Playlist): Boolean = !hasFlagMarker(playlist.comment)

    fun buildComment(description: String?): String {
        val base = description.orEmpty().trim()
        // The suffix's leading newline keeps the marker on its own line for both branches.
        return if (base.isEmpty()) {
            "Songs whose lyrics were flagged as wrong in RenleVo. " +
                "Remove a song here to clear its flag.\n" +
                "Made by RenleVo  ·  music.example" +
                FLAG_COMMENT_SUFFIX
        } else {
            base + FLAG_COMMENT_SUFFIX
        }
    }

    fun stripFlagLines(comment: String): String {
        return comment.split('\n')
            .filter { !NoteRecordParser.isTypeHeaderLine(it) }
            .joinToString("\n")
            .trim()
    }

    private fun Playlist.matchesOwner(owner: String): Boolean {
        // A playlist with no owner counts as the caller's.
        val itemOwner = this.owner?.trim().orEmpty()
        return itemOwner.isEmpty() || itemOwner.equals(owner, ignoreCase = true)
    }

    /** Oldest first ordering, falling back to the id. */
    private fun compareByCreated(left: Playlist, right: Playlist): Int {
        val leftTime = TimestampParser.parseTimestamp(left.created)
        val rightTime = TimestampParser.parseTimestamp(right.created)
        return when {
            // Parsed times sort before missing ones; equal or both-missing times fall back to
            // comparing ids as strings.
            leftTime != null && rightTime != null && leftTime != rightTime -> leftTime.compareTo(rightTime)
            leftTime != null && rightTime == null -> -1
            leftTime == null && rightTime != null -> 1
            else -> left.id.compareTo(right.id)
        }
    }
}
