package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

/** Actions applicables à une sélection de pistes. */
class TrackActions(
    val play: (List<Track>) -> Unit,
    val queue: (List<Track>) -> Unit,
    val addToPlaylist: (List<Track>) -> Unit,
    val download: (List<Track>) -> Unit,
    val sendToRockbox: ((List<Track>) -> Unit)?,
    val rate: ((List<Track>, Int) -> Unit)?,
)
