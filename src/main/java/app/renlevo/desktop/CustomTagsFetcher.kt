/*
 * Returns the app state's custom tags for a key, passing a null result straight through.
 */
package app.renlevo.desktop

import app.renlevo.android.model.NavidromeCustomTag

internal class CustomTagsFetcher(private val appController: AppState) {
    suspend fun fetchTracks(key: String): List<NavidromeCustomTag>? = appController.loadCustomTags(key)
}
