package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * An OpenSubsonic extension with its supported [versions].
 */
@Serializable
data class OpenSubsonicExtension(
    val name: String,
    val versions: List<Int> = emptyList(),
) {
    /** Display form: "v1, v2". */
    val versionsLabel: String get() = versions.joinToString(", ") { "v$it" }
}
