package app.renlevo.android.api.importer

import app.renlevo.android.api.enrich.LastFmHistoryPage

/**
 * Calls [block] with the bound [attempt] and [delayMs] values.
 */
internal suspend fun retryWithLongArg(
    block: suspend (Int, Long) -> LastFmHistoryPage,
    attempt: Int,
    delayMs: Long,
): LastFmHistoryPage = block(attempt, delayMs)
