package app.renlevo.android.api.importer

import kotlinx.coroutines.delay

/**
 * Suspends for [millis] milliseconds.
 */
internal suspend fun delayByMillis(millis: Long) = delay(millis)
