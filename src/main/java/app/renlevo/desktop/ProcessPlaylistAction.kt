/*
 * Binds a fixed name list so callers pass only items and a callback through to processTrackList.
 */
package app.renlevo.desktop

class ProcessPlaylistAction(
    private val viewModel: DesktopViewModel,
    private val names: List<String>
) {
    suspend fun processWith(items: List<String>, callback: (String, Int) -> Unit) {
        viewModel.processTrackList(items, names, callback)
    }
}
