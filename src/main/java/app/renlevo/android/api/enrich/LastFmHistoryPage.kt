/*
 * One page of plays with the total page count the reply reported.
 */
package app.renlevo.android.api.enrich

data class LastFmHistoryPage(
    val plays: List<LastFmPlay>,
    val totalPages: Int,
)
