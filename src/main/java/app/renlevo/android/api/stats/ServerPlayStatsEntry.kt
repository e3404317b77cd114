package app.renlevo.android.api.stats

/**
 * One row of a server-derived listening-stats list: a top artist, album or
 * song.
 *
 * @param id Identifier of the row.
 * @param name Artist, album, or track name.
 * @param subtitle Secondary line, or `null` when there is none.
 * @param plays Play count reported by the server.
 * @param albumId Album id for the row, or `null`.
 * @param coverArtId Cover-art id for the row's thumbnail, or `null`.
 */
data class ServerPlayStatsEntry(
    val id: String,
    val name: String,
    val subtitle: String?,
    val plays: Int,
    val albumId: String?,
    val coverArtId: String?,
)
