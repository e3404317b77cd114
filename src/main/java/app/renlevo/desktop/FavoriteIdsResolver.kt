/*
 * Resolves favorite ids for one favorite kind by combining the search results and pending favorite
 * changes with the controller's starred set for that kind.
 */
package app.renlevo.desktop

internal class FavoriteIdsResolver(
    private val kind: app.renlevo.android.api.FavoriteKind,
    private val appController: AppController,
) : suspend (
        app.renlevo.android.model.SearchResults,
        List<app.renlevo.android.api.PendingFavorite>,
        Long,
    ) -> app.renlevo.android.model.FavoriteIds {
    /**
     * The starred set is read from the controller on every call, so each resolution uses the
     * completed favorites as they are at that moment.
     */
    override suspend fun invoke(
        results: app.renlevo.android.model.SearchResults,
        pending: List<app.renlevo.android.api.PendingFavorite>,
        generation: Long,
    ) = FavoriteResolver.resolveFavoriteState(
        kind = kind,
        results = results,
        pending = pending,
        completed = appController.starredFor(kind),
    )
}
