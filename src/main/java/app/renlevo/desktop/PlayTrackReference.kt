/*
 * Exposes requestPlayFromPlaylist on this controller as a callback that takes a Track.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

private fun AppController.playTrackReference(): (Track) -> Unit = this::requestPlayFromPlaylist
