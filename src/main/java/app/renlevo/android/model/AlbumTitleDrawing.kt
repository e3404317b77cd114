/*
 * Display form of an album title: a name plus optional dimmed and subtle version texts.
 */
package app.renlevo.android.model

data class AlbumTitleDrawing(
    val name: String,
    val dimmedVersion: String?,
    val subtleVersion: String?,
) {
    companion object {
        /**
         * Passes a null subtle version, so a drawing built here always has subtleVersion null.
         */
        fun fromTitle(title: String, subtle: Boolean): AlbumTitleDrawing =
            createAlbumTitleDrawing(AlbumTitleParts(title, null), subtle)
    }
}
