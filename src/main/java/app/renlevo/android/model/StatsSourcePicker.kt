package app.renlevo.android.model

/** Which listener figure stands beside a play count. */
object StatsSourcePicker {
    /**
     * Last.fm's listener count shows beside play counts read from Last.fm; the server's own
     * counts have no listeners, so none shows beside them. A count of zero or less shows nothing.
     */
    fun pick(listeners: Long?, source: MyPlayCountSource): Long? =
        listeners?.takeIf { it > 0 && source == MyPlayCountSource.LASTFM }
}
