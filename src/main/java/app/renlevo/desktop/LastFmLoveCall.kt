package app.renlevo.desktop

import app.renlevo.android.api.enrich.LastFmClient

/** Forwards both strings, in order, to the client's setLoved call with love = true. */
internal class LastFmLoveCall(
    private val client: LastFmClient,
) : suspend (String, String) -> Boolean {
    /**
     * Always sends love = true; the client's Boolean is returned unchanged.
     */
    override suspend fun invoke(artist: String, title: String): Boolean = client.setLoved(
        artist, title, loved = true,
    )
}
