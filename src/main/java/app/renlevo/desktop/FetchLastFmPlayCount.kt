package app.renlevo.desktop

class FetchLastFmPlayCount(
    private val appController: AppController,
    private val includeUser: Boolean
) {
    suspend fun fetchPlayCount(artist: String, title: String): Long? =
        appController.lastFmClient().fetchPlayCount(
            user = if (includeUser) appController.enrichmentAccounts().value.lastFmUsername else null,
            artist = artist,
            title = title
        )
}
