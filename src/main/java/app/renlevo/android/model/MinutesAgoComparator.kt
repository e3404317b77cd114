package app.renlevo.android.model

/** Orders rows by minutes ago, most recent first. */
class MinutesAgoComparator : Comparator<ServerListenerRow> {
    /**
     * Ascending minutes, so the smaller value (more recent) sorts first.
     */
    override fun compare(o1: ServerListenerRow, o2: ServerListenerRow): Int =
        compareValues(o1.minutesAgo, o2.minutesAgo)
}
