package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

/**
 * Default null lets entries without this field still decode.
 */
@Serializable
private data class RecentAttr(val nowplaying: String? = null)
