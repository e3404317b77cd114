/*
 * Deferred loader that, when invoked, asks the API to search the fixed id list.
 */
package app.renlevo.desktop

private class SearchResultsLoader(
    private val api: app.renlevo.android.api.SubsonicApi,
    private val ids: List<String>,
) : suspend () -> app.renlevo.android.model.SearchResults {
    override suspend fun invoke() = api.search(ids)
}
