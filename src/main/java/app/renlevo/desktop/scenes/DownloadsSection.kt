package app.renlevo.desktop.scenes

/** One titled group of downloaded items. */
data class DownloadsSection(
    val key: String,
    val title: String?,
    val items: List<DownloadedItem>,
    /** Target the section opens, when set. */
    val opensTo: DownloadsSectionTarget? = null,
)
