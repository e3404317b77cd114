package app.renlevo.android.model

import kotlinx.serialization.Serializable

/** A fresh find kept on the wishlist; [id] is the find's label. */
@Serializable
data class WishlistItem(
    val id: String,
    val kind: FreshFindKind,
    val title: String,
    val artist: String,
    val origin: FreshFindOrigin,
    val album: String? = null,
    val streamingId: String? = null,
    val addedAt: Long = 0,
) {
    /** The item as the find it was made from. */
    val asFind: FreshFind
        get() = FreshFind(kind = kind, title = title, artist = artist, origin = origin, streamingId = streamingId, album = album)

    companion object {
        fun create(find: FreshFind, addedAt: Long): WishlistItem =
            WishlistItem(find.label, find.kind, find.title, find.artist, find.origin, find.album, find.streamingId, addedAt)
    }
}
