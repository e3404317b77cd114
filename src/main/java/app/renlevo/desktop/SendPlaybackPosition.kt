/*
 * Reports a track's playback position to the server as a scrobble submission.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi

class SendPlaybackPosition(private val api: SubsonicApi) : suspend (String, Long) -> Unit {
    override suspend operator fun invoke(trackId: String, positionMs: Long) {
        // positionMs goes into the scrobble's time parameter unchanged.
        api.scrobble(id = trackId, submission = true, time = positionMs)
    }
}
