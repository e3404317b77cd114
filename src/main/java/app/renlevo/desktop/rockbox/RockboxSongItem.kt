package app.renlevo.desktop.rockbox

import java.io.File

/** A song on the player: its display [title] and [subtitle] and its [file]. */
data class RockboxSongItem(
    val title: String,
    val subtitle: String,
    val file: File,
)
