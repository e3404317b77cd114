/*
 * Serializable user record whose admin flag defaults to false when absent.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val username: String,
    val isAdmin: Boolean = false
)
