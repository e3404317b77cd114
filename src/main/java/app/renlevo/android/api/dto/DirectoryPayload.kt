/*
 * Serializable wrapper nesting a DirectoryDto under the key directory, defaulting to
 * DirectoryDto() when absent.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class DirectoryPayload(
    val directory: DirectoryDto = DirectoryDto(),
)
