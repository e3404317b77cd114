/*
 * A second suspending track and URL handler that likewise ignores its inputs and returns null.
 */
package app.renlevo.desktop.player

import app.renlevo.android.model.Track

internal object NoOpTrackHandlerAlt : suspend (Track, String?) -> String? {
    override suspend fun invoke(track: Track, url: String?): String? = null
}
