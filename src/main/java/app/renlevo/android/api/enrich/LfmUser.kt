/*
 * Serializable holder for a text playcount and a registered object, both null when absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class LfmUser(
    val playcount: String? = null,
    val registered: LfmRegistered? = null,
)
