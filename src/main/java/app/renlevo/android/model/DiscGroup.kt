package app.renlevo.android.model

/**
 * One disc of an album. [discNumber] keys the group and drives order;
 * [title] is the disc's stored title, if any.
 */
data class DiscGroup(
    val discNumber: Int,
    private val title: String?,
    val tracks: List<Track>,
) {
    /** Display label for this disc, built by [TitleFormatter.distinctSuffix]. */
    fun formatLabel(albumName: String, includeTitle: Boolean): String? =
        TitleFormatter.distinctSuffix(albumName, discNumber, title, includeTitle)
}
