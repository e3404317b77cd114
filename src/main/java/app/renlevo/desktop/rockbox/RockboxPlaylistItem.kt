package app.renlevo.desktop.rockbox

import java.io.File

/** A playlist: a name and its file. */
data class RockboxPlaylistItem(
    val name: String,
    val file: File
)
