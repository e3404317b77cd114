package app.renlevo.desktop

import app.renlevo.android.model.DeepLinkAction
import app.renlevo.android.model.RemoteReply
import kotlinx.coroutines.CoroutineScope

/** Resolves a deep link action to a reply and hands it to the callback. */
internal class PlaylistLoad(
    private val action: DeepLinkAction,
    private val callback: (RemoteReply) -> Unit,
    private val viewModel: DesktopViewModel,
) {
    suspend fun load(scope: CoroutineScope) {
        // An OpenSettingsLink whose link is null falls through to fetchReplyFor, like every other
        // action.
        val link = (action as? DeepLinkAction.OpenSettingsLink)?.link
        val reply =
            if (link != null) viewModel.fetchRemoteReply(link)
            else viewModel.fetchReplyFor(action)
        // Not reached if either fetch throws.
        callback(reply)
    }
}
