/*
 * Exposes setPlaylistTrackSort on this controller as a callback that takes a TrackSort.
 */
package app.renlevo.desktop

import app.renlevo.android.model.TrackSort

internal fun AppController.playlistSortReference(): (TrackSort) -> Unit = this::setPlaylistTrackSort
