/*
 * Calls createPlaylist with the stored query and list, returning its nullable result.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi

internal class SearchQueryLambda(
    private val api: SubsonicApi,
    private val query: String,
    private val list: List<String>,
) {
    suspend operator fun invoke(): String? = api.createPlaylist(query, list)
}
