package app.renlevo.desktop

class SyncRadiosTask(
    private val viewModel: DesktopViewModel,
    private val name: String,
    private val url: String,
    private val homepage: String,
) {
    suspend fun runSuspend() {
        // A null API or a failure leaves radios marked unsynced.
        val synced = viewModel.currentApi?.let { api ->
            runCatching { api.createInternetRadioStation(name, url, homepage) }.isSuccess
        } ?: false
        viewModel.setSynced(NavDestination.RADIOS, synced)
    }
}
