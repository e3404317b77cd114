package app.renlevo.desktop.librarydoctor

/**
 * A track's embedded cover image: its bytes, its MIME type when known, and how many
 * pictures the tags hold.
 */
class EmbeddedCover(
    val imageData: ByteArray,
    val mimeType: String?,
    val pictureCount: Int,
)
