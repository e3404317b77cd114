/*
 * Raw album title input paired with an optional subtle version text.
 */
package app.renlevo.android.model

data class AlbumTitleParts(
    val title: String,
    val subtleVersion: String?,
)
