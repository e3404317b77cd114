package app.renlevo.desktop

class SyncRadiosTask(
    private val viewModel: DesktopViewModel,
    private val name: String,
    private val url: String,
    private val homepage: String,
) {
    suspend fun runSuspend() {
        // A null API or a failure is ignored. Radios are still marked synced.
        runCatching { viewModel.currentApi?.createInternetRadioStation(name, url, homepage) }
        viewModel.setSynced(NavDestination.RADIOS, true)
    }
}
