/*
 * Chooses one artist name for a track: a non-blank album artist, then the first credit's name,
 * then the text before the first semicolon in the artist field, and otherwise "Unknown Artist".
 */
@file:JvmName("ArtistNames")

package app.renlevo.desktop.rockbox

import app.renlevo.android.model.Track

fun resolveArtist(track: Track): String {
    track.albumArtist?.takeIf { it.isNotBlank() }?.let { return it }
    track.credits.firstOrNull()?.name?.takeIf { it.isNotBlank() }?.let { return it }
    val name = track.artist.orEmpty().split(";").firstOrNull()?.trim().orEmpty()
    return name.ifEmpty { "Unknown Artist" }
}
