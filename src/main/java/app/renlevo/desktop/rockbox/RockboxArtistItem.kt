package app.renlevo.desktop.rockbox

import java.io.File

/** One artist with its on-disk folder. */
data class RockboxArtistItem(
    val name: String,
    val folder: File,
    val albumCount: Int,
    val trackCount: Int,
)
