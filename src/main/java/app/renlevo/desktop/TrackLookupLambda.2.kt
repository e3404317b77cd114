package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Track

internal class TrackLookupLambda(
    private val owner: DesktopViewModel,
    private val api: SubsonicApi?,
) {
    /**
     * Delegates to owner.lookupTrack and passes a null api through unchanged.
     */
    suspend operator fun invoke(title: String, artist: String): Track? =
        owner.lookupTrack(api, title, artist)
}
