package app.renlevo.android.model

import kotlin.math.abs

/**
 * Reduces raw PCM samples down to a fixed-size array of peak amplitudes (0..1) for
 * rendering a waveform bar-chart. Pure (no Android dependencies).
 *
 * [count] = number of bars to produce. The input is split into buckets of
 * `samples.size / count` samples and each bucket contributes its max absolute amplitude.
 */
object WaveformDownsampler {

  fun downsample(samples: FloatArray, count: Int = 120): List<Float> {
    if (samples.isEmpty() || count <= 0) return emptyList()
    // With 1000 samples and 120 bars, buckets hold 8 samples, so the bars cover 960 samples and
    // the last 40 are ignored. With fewer samples than count, each sample is one bar and fewer
    // bars come back.
    val bucketSize = maxOf(1, samples.size / count)
    val result = ArrayList<Float>(count)
    var i = 0
    while (i < samples.size && result.size < count) {
      val end = minOf(i + bucketSize, samples.size)
      var peak = 0f
      for (j in i until end) {
        peak = maxOf(peak, abs(samples[j]))
      }
      result.add(peak)
      i = end
    }
    // Normalise so the tallest bar hits 1.0 regardless of the track's absolute level
    val max = result.maxOrNull() ?: 0f
    // Silent input keeps its zero bars instead of dividing by zero.
    return if (max > 0f) result.map { it / max } else result
  }

  /**
   * True if we should keep decoding more of the track to fill the waveform.
   *
   * @param bytesProcessed decoded PCM bytes so far
   * @param estimatedTotalBytes estimated total PCM bytes
   * @param targetRatio fraction of the estimated total at which to stop decoding.
   */
  fun isWithinRatio(bytesProcessed: Int, estimatedTotalBytes: Int, targetRatio: Double): Boolean {
    if (estimatedTotalBytes <= 0) return false
    // Half a byte of slack before comparing against the ratio
    val slack = 0.5
    // With a total of 1000 and a ratio of 0.5, 499 bytes gives 0.4995 and returns true, while 500
    // gives 0.5005 and returns false.
    return (bytesProcessed + slack) / estimatedTotalBytes <= targetRatio
  }

  /**
   * Streaming accumulator: feed decoded mono 16-bit PCM chunks as they arrive and extract
   * one peak per [stride] samples. The number of peaks grows with the song length.
   */
  class PeakAccumulator(private val stride: Int = 512) {
    private var samples = FloatArray(1024)
    private var count = 0

    /** Appends peaks for [size] samples of [data] (mono). */
    fun addSamples(data: ShortArray, size: Int) {
      var i = 0
      while (i < size) {
        // Peaks never span calls. A size that is not a multiple of stride ends in a shorter chunk
        // that still adds its own peak.
        val end = minOf(i + stride, size)
        var peak = 0
        for (j in i until end) {
          // Math.abs(Short.MIN_VALUE) overflows, clamp to full-scale
          val v = if (data[j].toInt() == Short.MIN_VALUE.toInt()) Short.MAX_VALUE.toInt() else abs(data[j].toInt())
          if (v > peak) peak = v
        }
        append(peak.toFloat() / Short.MAX_VALUE)
        i = end
      }
    }

    private fun append(value: Float) {
      if (count == samples.size) {
        samples = samples.copyOf(count * 2)
      }
      samples[count] = value
      count++
    }

    /** The accumulated peaks (normalized 0..1), trimmed to the decoded length. */
    fun toArray(): FloatArray = samples.copyOf(count)
  }
}
