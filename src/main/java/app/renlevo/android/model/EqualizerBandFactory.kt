package app.renlevo.android.model

import kotlin.math.pow

/**
 * Builds the per-band [BiquadCoefficients] chain from per-band frequencies, gains, Q values and filter
 * types, folding the preamp gain into the first band.
 */
object EqualizerBandFactory {
  /**
   * Builds one band per index present in all of [frequencies], [bandCountDb] and [qs]. When [types] is null
   * or shorter than that band count, every band is designed as peaking.
   */
  fun createBands(
    frequencies: List<Float>,
    bandCountDb: List<Float>,
    qs: List<Float>,
    types: List<EqualizerFilterType>?,
    preampDb: Float,
    sampleRate: Double,
  ): List<BiquadCoefficients> {
    // Extra entries in the longer lists are ignored. Any empty list gives zero bands.
    val bandCount = minOf(bandCountDb.size, qs.size, frequencies.size)
    // A missing or too short `types` list falls back to all-peaking bands.
    val resolvedTypes = if (types != null && types.size >= bandCount) types else EqualizerFilterType.peakingList(bandCount)
    val bands = ArrayList<BiquadCoefficients>(bandCount)

    for (i in 0 until bandCount) {
      bands.add(BiquadCoefficients.create(resolvedTypes[i], bandCountDb[i], frequencies[i], qs[i], sampleRate))
    }

    // Fold the preamp's linear gain into band 0; with no bands, a ZERO band is added to carry it.
    if (preampDb != 0f) {
      // This converts dB to linear amplitude: -6 dB gives 10^(-0.3), about 0.501, and +6 dB gives
      // about 1.995.
      val linear = 10.0.pow((preampDb / 20.0))
      if (bands.isEmpty()) {
        bands.add(BiquadCoefficients.ZERO)
      }
      bands[0] = bands[0].scale(linear)
    }

    return bands
  }
}
