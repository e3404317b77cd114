package app.renlevo.android.api.importer

import app.renlevo.android.api.enrich.LastFmClient
import app.renlevo.android.api.enrich.LastFmHistoryPage

/**
 * Fetches one 200-item page of loved tracks for [user] through [client].
 */
internal suspend fun fetchLovedTracksPage(
    client: LastFmClient,
    user: String,
    pageIndex: Int,
): LastFmHistoryPage = client.fetchLovedTracks(user, pageIndex, 200)
