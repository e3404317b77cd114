/*
 * Serializable record of one damaged text value, with its field, kind and optional track.
 */
package app.renlevo.android.model.librarydoctor

import kotlinx.serialization.Serializable

@Serializable
data class DamagedTextSample(
    val field: DamagedTextField,
    val value: String,
    val kind: DamagedTextKind,
    val trackId: String? = null,
)
