/*
 * Holds computed listening totals as a serializable value; peakHour is nullable, unlike the other
 * fields.
 */
package app.renlevo.desktop.data

import kotlinx.serialization.Serializable

@Serializable
data class ListeningStats(
    val totalPlays: Int,
    val hourCounts: List<Int>,
    val weekdayHourCounts: List<List<Int>>,
    val topArtists: List<StatEntry>,
    val topAlbums: List<StatEntry>,
    val topTracks: List<StatEntry>,
    val peakHour: Int?,
)
