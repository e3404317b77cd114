/*
 * Hands an optional deep link to the view model and prints each reply it gets back as JSON.
 */
package app.renlevo.desktop

import app.renlevo.android.model.DeepLinkAction
import app.renlevo.android.model.RemoteReply

class DeepLinkReplyPrinter(
    private val deepLink: DeepLinkAction?,
    private val viewModel: AppState,
) {
    suspend fun runSuspend() {
        // If the deep link is null, the view model is never called.
        deepLink?.let { link -> viewModel.handleDeepLink(link) { printTrack(it) } }
    }

    private fun printTrack(track: RemoteReply) {
        println(track.toJson())
    }
}
