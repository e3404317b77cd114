package app.renlevo.android.model

/** Orders rows by [delegate], breaking ties by username, ignoring case. */
class TitleTieBreaker(
    private val delegate: Comparator<ServerListenerRow>,
) : Comparator<ServerListenerRow> {
    override fun compare(o1: ServerListenerRow, o2: ServerListenerRow): Int {
        val primary = delegate.compare(o1, o2)
        if (primary != 0) return primary
        // Reached only on a tie from the delegate. Usernames that differ only in case still
        // compare equal.
        return o1.username.compareTo(o2.username, ignoreCase = true)
    }
}
