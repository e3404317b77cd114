/*
 * Serializable holder for an optional nowplaying string, null when absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class RecentAttr(val nowplaying: String? = null)
