/*
 * Holds a decoded list of extension entries for kotlinx serialization.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/**
 * A missing extensions key decodes as an empty list.
 */
@Serializable
data class OpenSubsonicExtensionsPayload(
    val openSubsonicExtensions: List<ExtensionDto> = emptyList(),
)
