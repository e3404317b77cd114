package app.renlevo.android.api.enrich

/**
 * Holds one page of plays alongside the reported total page count.
 */
data class LastFMHistoryPage(
    val plays: List<LastFMPlay>,
    val totalPages: Int,
)
