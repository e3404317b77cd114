package app.renlevo.desktop.rockbox

import java.io.File

/** One album under an artist. */
data class RockboxAlbumItem(
    val artist: String,
    val album: String,
    val folder: File,
    val trackCount: Int,
)
