/*
 * Pairs each favorite kind with its matching StarKind for serialization.
 */
package app.renlevo.android.api

import kotlinx.serialization.Serializable

@Serializable
enum class FavoriteKind(val starKind: StarKind)
{
	SONG(StarKind.SONG),
	ALBUM(StarKind.ALBUM),
	ARTIST(StarKind.ARTIST)
}
