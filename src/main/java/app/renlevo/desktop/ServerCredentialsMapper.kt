/*
 * Emits the base URL and username of each ServerConfig as a Pair; a null config yields Pair(null,
 * null) rather than being skipped.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import kotlinx.coroutines.flow.FlowCollector

class ServerCredentialsMapper(
    private val collector: FlowCollector<Pair<String?, String?>>
) : FlowCollector<ServerConfig?> {
    override suspend fun emit(value: ServerConfig?) {
        val result = Pair(value?.baseUrl, value?.username)
        collector.emit(result)
    }
}
