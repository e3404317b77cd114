/*
 * Holds a single serializable name, which is null when the field is absent.
 */
package app.renlevo.android.api.enrich

import kotlinx.serialization.Serializable

@Serializable
data class LfmTag(val name: String? = null)
