/*
 * Hands a track to the downloads object, suspending until that call returns.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

private suspend fun AppController.downloadTrackImpl(track: Track) {
    downloads.downloadTrack(track)
}
