/*
 * Passes a track straight to the controller's fixed-lyrics refresh.
 */
package app.renlevo.desktop

private class FixedLyricsRefresher(private val controller: AppController) {
    fun refreshLyrics(track: String) {
        controller.refreshFixedLyrics(track)
    }
}
