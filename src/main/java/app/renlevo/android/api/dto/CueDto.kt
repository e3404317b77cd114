/*
 * Kotlinx-serializable cue record whose fields take their defaults when absent from input.
 */
package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class CueDto(
    val start: Int = 0,
    val end: Int? = null,
    val byteStart: Int = 0,
    val byteEnd: Int = 0,
    val value: String = "",
)
