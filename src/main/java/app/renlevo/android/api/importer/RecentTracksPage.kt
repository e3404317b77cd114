package app.renlevo.android.api.importer

import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.api.enrich.LastFmHistoryPage

/**
 * Fetches one 200-item page of recent tracks for [user] through [client].
 */
internal suspend fun fetchRecentTracksPage(
    client: LastFmClient,
    user: String,
    pageIndex: Int,
    since: Long,
): LastFmHistoryPage =
    client.fetchRecentTracks(user, since, pageIndex, 200)
