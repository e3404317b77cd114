/*
 * Suspend call that fetches a user's loved ListenBrainz track pairs and discards the result.
 */
package app.renlevo.desktop

private class SearchEnrichLambda(private val controller: AppController) : suspend (String) -> Unit {
    override suspend fun invoke(userName: String) {
        controller.listenBrainz().getLovedTrackPairs(userName)
    }
}
