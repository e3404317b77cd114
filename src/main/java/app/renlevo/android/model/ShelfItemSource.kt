package app.renlevo.android.model

/**
 * Provider for the items the "Because you listened to X" shelf shows.
 *
 * Returns a list of raw items; they project into the generic
 * [BecauseYouListenedShelf]. The builder drops items whose key matches the
 * seed track or an earlier item, so the source may return duplicates.
 */
interface ShelfItemSource<C : Any> {

    /**
     * Label of the source that produced the shelf, for the UI to display.
     * The shelf itself doesn't dispatch on this — it's purely informational.
     */
    val provider: String?
        get() = null

    /**
     * Fetch the items for the [anchor] track.
     *
     * [anchorArtist] is the resolved artist name the builder picked
     * out of the user's history — the same string the UI surfaces in
     * the subtitle.
     *
     * An empty list makes the shelf hide with
     * [HiddenReason.NO_SIMILAR_IN_LIBRARY]; a thrown exception makes it
     * hide with [HiddenReason.LOOKUP_FAILED].
     */
    suspend fun loadItems(anchor: BecauseYouListenedEntry, anchorArtist: String): List<C>
}
