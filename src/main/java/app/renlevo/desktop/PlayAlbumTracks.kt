package app.renlevo.desktop

import app.renlevo.android.model.Track
import app.renlevo.desktop.player.PlayerController
import app.renlevo.desktop.scenes.QueueMode

/**
 * An album's [tracks], as the view model shows songs, join the end of the queue (playing at once when
 * nothing plays), and [onAdded] is told how many went there: an album card's Add to Queue.
 */
fun playAlbumTracks(owner: DesktopViewModel, player: PlayerController, onAdded: (Int, QueueMode) -> Unit, tracks: List<Track>) {
    val list = owner.prepareTracks(tracks)
    player.enqueue(list, true)
    onAdded(list.size, QueueMode.QUEUE)
}
