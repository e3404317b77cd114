package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album

/** One ready-to-render shelf. [titleText] is what the shelf header shows; when null the
 *  header falls back to [ShelfKind.displayTitle]. */
data class HomeShelf(
    val kind: ShelfKind?,
    val albums: List<Album>,
    private val titleText: String? = null,
) {
    /**
     * Empty string when neither a custom title nor a kind is present.
     */
    val displayTitle: String get() = titleText ?: (kind?.displayTitle ?: "")
}
