/*
 * Deletes the stored download for a track, keyed by its id.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

private suspend fun AppController.removeDownloadImpl(track: Track) {
    downloads.deleteDownload(track.id)
}
