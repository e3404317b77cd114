/*
 * Runs api.searchAll for the query with the controller's search filter list, read again on every
 * call so changed filters apply.
 */
package app.renlevo.desktop

private class SearchLambda(
    private val api: app.renlevo.android.api.SubsonicApi,
    private val appController: AppController,
) : suspend (String) -> app.renlevo.android.model.SearchResults {
    override suspend fun invoke(query: String): app.renlevo.android.model.SearchResults {
        val ordered = appController.searchFilterList()
        return api.searchAll(query, ordered)
    }
}
