/*
 * Serializable agent record with id, role and optional name, plus constants for the background
 * role and id prefix.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class LyricAgent(
    val id: String,
    val role: String,
    val name: String? = null,
) {
    companion object {
        const val BACKGROUND_ROLE = "bg"
        const val BACKGROUND_ID_PREFIX = "__nd_bg__|"
    }
}
