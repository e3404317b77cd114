/*
 * Maps each server config to a triple of base URL, username and client certificate, in that order;
 * a null config yields three nulls.
 */
package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ServerLoginTripleFlow(
    private val flow: Flow<ServerConfig?>,
) : Flow<Triple<String?, String?, String?>> {
    override suspend fun collect(collector: FlowCollector<Triple<String?, String?, String?>>) {
        flow.collect { config ->
            collector.emit(Triple(config?.baseUrl, config?.username, config?.clientCertificate))
        }
    }
}
