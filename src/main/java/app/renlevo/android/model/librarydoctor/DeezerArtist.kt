package app.renlevo.android.model.librarydoctor

/** An artist as the Deezer artist search answers it. */
data class DeezerArtist(
    val id: Long,
    val name: String,
    val fans: Int,
    val link: String?,
    val pictureXl: String?,
    val pictureMedium: String? = null,
)
