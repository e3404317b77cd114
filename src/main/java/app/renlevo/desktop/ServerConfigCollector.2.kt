package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.SessionHolder
import app.renlevo.desktop.data.SnoozeStore
import kotlinx.coroutines.flow.FlowCollector

private object ServerConfigCollector : FlowCollector<ServerConfig?> {
    override suspend fun emit(value: ServerConfig?) {
        // A null config clears the shared session; a non-null one opens it with a new SnoozeStore.
        if (value == null) {
            SessionHolder.instance.clear()
        } else {
            // Open a session for the configured server.
            SessionHolder.instance.open(
                serverBaseUrl = value.baseUrl,
                username = value.username,
                snoozeStore = SnoozeStore()
            )
        }
    }
}
