package app.renlevo.android.model

import kotlin.math.pow

/**
 * Linear gain to apply to a track, given the global settings and the row's ReplayGain tags.
 *
 * Sign: dB positive ⇒ boost, linear scale = `10^(dB/20)`.
 *
 * `1.0` whenever RG is Off or [bypass] is set. Without a usable tag the settings'
 * fallback dB is used. [albumContext] only affects AUTO's track-vs-album pick.
 */
fun calculateGain(
    settings: ReplayGainSettings,
    trackGainDb: Float?,
    albumGainDb: Float?,
    peak: Float?,
    albumContext: Boolean,
    bypass: Boolean = false,
): Float {
    if (bypass || settings.mode == GainMode.OFF) return 1f

    val tags = resolveGainDb(settings.mode, trackGainDb, albumGainDb, albumContext)
    // Without a usable tag, the settings' fallback gain applies.
    val baseDb = tags ?: settings.fallbackDb

    // Preamp is added here, and the total is clamped to ±30 dB.
    val totalDb = (baseDb + settings.preampDb).coerceIn(-30f, 30f)
    // For example, a total of -6 dB gives about 0.501 and +6 dB about 1.995; even the +30 dB clamp
    // (about 31.6) is cut later by the final ceiling.
    var gain = 10.0.pow((totalDb / 20f).toDouble()).toFloat()

    // Anti-clipping: cap the boost so it can't push above digital full-scale.
    if (settings.preventClipping && peak != null && peak > 0f) {
        // For example, a peak of 0.8 gives 1.25 (about +1.9 dB). This only lowers the gain, never
        // raises it.
        val maxSafe = 1f / peak
        if (gain > maxSafe) gain = maxSafe
    }

    return gain.coerceIn(0f, 4f) // hard ceiling ≈ +12 dB
}

/**
 * Selects the dB tag per mode. AUTO is context-driven: an album context uses the
 * album gain (falling back to track), otherwise the track gain.
 */
fun resolveGainDb(
    mode: GainMode,
    trackGainDb: Float?,
    albumGainDb: Float?,
    albumContext: Boolean,
): Float? = when (mode) {
    GainMode.TRACK -> trackGainDb
    GainMode.ALBUM -> albumGainDb ?: trackGainDb // fall back to track if no album tag
    GainMode.AUTO -> if (albumContext) (albumGainDb ?: trackGainDb) else trackGainDb
    GainMode.OFF -> null
}
