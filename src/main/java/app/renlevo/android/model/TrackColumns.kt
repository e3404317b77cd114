package app.renlevo.android.model

object TrackColumns {
    fun identity(forItem: Boolean): Boolean = forItem

    /**
     * Visible columns for the given context; the quality column is included only
     * when [forItem] is true.
     */
    fun getVisibleColumns(forItem: Boolean): List<TrackField> = buildColumns(identity(forItem))

    /**
     * Title and subtitle always come first; quality, when shown, is appended last.
     */
    fun buildColumns(showQuality: Boolean) = buildList {
        add(TrackField.TITLE)
        add(TrackField.SUBTITLE)
        if (showQuality) add(TrackField.QUALITY)
    }
}
