/*
 * Serializable holder of asked server strings; a missing field decodes empty.
 */
package app.renlevo.desktop

import kotlinx.serialization.Serializable

@Serializable internal data class AskedServers(val asked: List<String> = emptyList())
