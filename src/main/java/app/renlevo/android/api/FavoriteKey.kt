package app.renlevo.android.api

import kotlinx.serialization.Serializable

/** Which favorite a pending change is about: the kind of item and its id. */
@Serializable
data class FavoriteKey(val kind: FavoriteKind, val itemId: String)
