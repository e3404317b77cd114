package app.renlevo.desktop

/** Makes one API call, discarding its result and any failure. */
internal class RemoteAvailabilityCheck(
    private val api: app.renlevo.android.api.SubsonicApi,
    private val entries: List<String>,
    private val query: String,
    private val limit: Long,
) {
    suspend fun runWith(scope: kotlinx.coroutines.CoroutineScope) {
        // Failures are swallowed, so callers get no signal about whether the history was
        // submitted.
        runCatching {
            api.submitPlayHistory(entries, query, limit)
        }
    }
}
