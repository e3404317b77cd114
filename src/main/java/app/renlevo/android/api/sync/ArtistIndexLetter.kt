/*
 * Groups a list of artists under one named entry of ArtistIndexAnswer's letters.
 */
package app.renlevo.android.api.sync

import app.renlevo.android.model.Artist

data class ArtistIndexLetter(val name: String, val artists: List<Artist>)
