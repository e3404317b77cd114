/*
 * Holds listener and play counts as nullable strings, left unparsed, defaulting null.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class LfmStats(
    val listeners: String? = null,
    val playcount: String? = null,
)
