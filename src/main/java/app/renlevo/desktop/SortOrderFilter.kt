package app.renlevo.desktop

import app.renlevo.android.model.AlbumSortType

object SortOrderFilter {
    /**
     * Adding an order here lets it animate even when non-albums are hidden behind the sort order.
     */
    private val DATE_GROUPED_ORDERS = setOf(
        AlbumSortType.NEWEST,
        AlbumSortType.RECENT,
        AlbumSortType.BY_RELEASE_DATE,
        AlbumSortType.BY_RELEASE_DATE_OLDEST,
    )

    // Allowed when all sort orders are shown, when nothing is hidden behind the
    // sort order, or when [sortOrder] is one of [DATE_GROUPED_ORDERS].
    fun canAnimate(
        sortOrder: AlbumSortType,
        showAllSortOrders: Boolean,
        nonAlbumsHiddenBehindSortOrder: Boolean,
    ): Boolean =
        showAllSortOrders || !nonAlbumsHiddenBehindSortOrder || sortOrder in DATE_GROUPED_ORDERS
}
