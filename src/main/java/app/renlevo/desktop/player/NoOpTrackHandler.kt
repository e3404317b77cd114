/*
 * A suspending track and URL handler that ignores both arguments and always returns null.
 */
package app.renlevo.desktop.player

import app.renlevo.android.model.Track

internal object NoOpTrackHandler : suspend (Track, String?) -> String? {
    override suspend fun invoke(track: Track, url: String?): String? = null
}
