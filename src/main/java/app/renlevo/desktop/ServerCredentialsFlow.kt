/*
 * Turns a flow of optional ServerConfig into a flow of base URL and username pairs; each collect
 * wraps the collector in ServerCredentialsMapper and collects source.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerCredentialsFlow(
    private val source: Flow<ServerConfig?>
) : Flow<Pair<String?, String?>> {
    override suspend fun collect(collector: FlowCollector<Pair<String?, String?>>) {
        source.collect(ServerCredentialsMapper(collector))
    }
}
