/*
 * A decoded share needs both id and url, while a missing description becomes null.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class Share(
    val id: String,
    val url: String,
    val description: String? = null,
)
