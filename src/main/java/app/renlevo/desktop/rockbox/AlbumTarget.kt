package app.renlevo.desktop.rockbox

import java.io.File

/** An album and the folder that holds it. */
data class AlbumTarget(
    val artist: String,
    val album: String,
    val folder: File,
)
