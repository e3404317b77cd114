package app.renlevo.android.api.importer

import app.renlevo.android.api.enrich.LastFmHistoryPage

/**
 * Calls [block] with the bound [attempt] value.
 */
internal suspend fun retryWithIndex(
    block: suspend (Int) -> LastFmHistoryPage,
    attempt: Int,
): LastFmHistoryPage = block(attempt)
