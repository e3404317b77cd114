package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.WishlistSession
import kotlinx.coroutines.flow.FlowCollector

private class ServerConfigCollector(
    private val controller: AppController,
) : FlowCollector<ServerConfig?> {
    override suspend fun emit(value: ServerConfig?) {
        // A null config closes the wishlist session; a non-null one opens it with its URL and
        // username.
        if (value == null) {
            WishlistSession.close()
        } else {
            WishlistSession.open(
                value.baseUrl,
                value.username,
                controller.loginCallbacks(),
            )
        }
    }
}
