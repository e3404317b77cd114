package app.renlevo.desktop

import app.renlevo.android.api.ApiErrors
import app.renlevo.android.model.Track
import java.io.IOException

/** Looks up a track in the connected server's catalog by id; throws a network error when not
 * paired. */
class FetchTrackById(private val appController: AppController) : suspend (String) -> Track? {
    /**
     * currentApi is read on each call; a null from loadTrack passes through, and only a missing
     * API throws.
     */
    override suspend operator fun invoke(trackId: String): Track? = (appController.currentApi() ?: throw ApiErrors.NetworkException(IOException("not paired"))).loadTrack(trackId)
}
