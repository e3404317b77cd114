/*
 * Singleton collector that hands each emitted string list to AppCache's
 * preferredTags.indexPlaylists.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AppCache
import kotlinx.coroutines.flow.FlowCollector

object StringListSink : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        AppCache.instance.preferredTags.indexPlaylists(value)
    }
}
