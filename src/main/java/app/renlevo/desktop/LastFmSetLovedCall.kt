/*
 * Suspend call that sets a track's loved flag on Last.fm, falling back to false when the client or
 * its result is null.
 */
package app.renlevo.desktop

internal class LastFmSetLovedCall(private val controller: AppController) : suspend (String, String, Boolean) -> Boolean {
    override suspend fun invoke(artist: String, track: String, loved: Boolean): Boolean =
        controller.lastFmClient()?.setLoved(artist, track, loved) ?: false
}
