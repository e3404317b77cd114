/*
 * Serializable holder for an optional uts string, null when absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
internal data class RecentDate(val uts: String? = null)
