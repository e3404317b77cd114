/*
 * Builds a drawing by asking TitleSplitHelper to split the title into a name and version, while
 * the subtle version always passes through unchanged.
 */
package app.renlevo.android.model

fun createAlbumTitleDrawing(parts: AlbumTitleParts, subtle: Boolean): AlbumTitleDrawing {
    // A null parse keeps the whole title as the name with nothing dimmed.
    val style = TitleSplitHelper.parseTitleVersion(parts.title, subtle)
        ?: return AlbumTitleDrawing(
            name = parts.title,
            dimmedVersion = null,
            subtleVersion = parts.subtleVersion,
        )
    return AlbumTitleDrawing(
        name = style.name,
        dimmedVersion = style.version,
        subtleVersion = parts.subtleVersion,
    )
}
