package app.renlevo.desktop.librarydoctor

import kotlinx.serialization.Serializable

/**
 * Заменённая картинка исполнителя: имя и данные.
 */
@Serializable
data class ReplacedArtistImage(
    val name: String,
    val data: String,
)
