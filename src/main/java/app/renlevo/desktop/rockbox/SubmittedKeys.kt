package app.renlevo.desktop.rockbox

import kotlinx.serialization.Serializable

/**
 * The persisted list of keys that have already been submitted.
 */
@Serializable
internal data class SubmittedKeys(val keys: List<String> = emptyList())
