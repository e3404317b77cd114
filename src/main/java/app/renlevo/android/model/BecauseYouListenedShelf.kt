package app.renlevo.android.model

/**
 * The [BecauseYouListenedShelfBuilder]'s result.
 *
 * @property anchor
 *   The most recently played track whose artist name resolved. The shelf
 *   is "because you listened to [anchor]".
 * @property anchorArtist
 *   The resolved artist name the item source was asked with. Kept
 *   separately from `anchor.artist` so the UI can render the subtitle
 *   without re-reading the entry.
 * @property items
 *   Items from the item source, deduplicated by key. Never empty: empty
 *   results surface as [HiddenReason.NO_SIMILAR_IN_LIBRARY].
 * @property provider
 *   The provider label from [ShelfItemSource.provider]. Purely
 *   informational; the shelf does not branch on this.
 */
data class BecauseYouListenedShelf<C : Any>(
    val anchor: BecauseYouListenedEntry,
    val anchorArtist: String,
    val items: List<C>,
    val provider: String?,
)
