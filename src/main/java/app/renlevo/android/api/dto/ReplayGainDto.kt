package app.renlevo.android.api.dto

import kotlinx.serialization.Serializable

/** OpenSubsonic replayGain object of a song; every field is optional. */
@Serializable
data class ReplayGainDto(
    val trackGain: Float? = null,
    val albumGain: Float? = null,
    val trackPeak: Float? = null,
    val albumPeak: Float? = null,
)
