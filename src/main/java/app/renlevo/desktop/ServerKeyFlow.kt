package app.renlevo.desktop

import app.renlevo.android.model.ServerConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each server config to an account key of the form "<lowercased base URL>|<username>".
class ServerKeyFlow(private val flow: Flow<ServerConfig?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(object : FlowCollector<ServerConfig?> {
            override suspend fun emit(value: ServerConfig?) {
                // Only the base URL is lowercased, so usernames differing in case give distinct
                // keys; a null config emits null.
                val key = value?.let { "${it.baseUrl.lowercase()}|${it.username}" }
                collector.emit(key)
            }
        })
    }
}
