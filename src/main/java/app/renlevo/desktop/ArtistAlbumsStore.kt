/*
 * Saves the albums currently held in a Compose state under the route's artist id.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Album

private suspend fun AppController.storeArtistAlbums(route: LibraryRoute.ArtistD, albumsState: MutableState<List<Album>>) { setArtistAlbums(route.artist.id, albumsState.value) }
