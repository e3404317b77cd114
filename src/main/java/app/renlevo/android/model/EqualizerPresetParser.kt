package app.renlevo.android.model

/**
 * Parser for AutoEQ EqualizerAPO exports and mapper onto a fixed-band equalizer.
 *
 *  - `Preamp: X dB` sets preamp; each line `Filter N: ON TYPE Fc F Hz Gain G dB Q q` adds one.
 *  - `TYPE` is `PK` (peaking), `LSC` (low shelf), `HSC` (high shelf); any other type is skipped.
 *  - If the preset has more filters than the equalizer has bands, the filters beyond the
 *    band count are dropped and counted.
 */
object EqualizerPresetParser {

    /** One parsed filter line. */
    data class Filter(val kind: FilterKind, val frequency: Float, val gainDb: Float, val q: Float)

    enum class FilterKind(val token: String, val bandType: EqualizerFilterType) {
        PEAKING("PK", EqualizerFilterType.PEAKING),
        LOW_SHELF("LSC", EqualizerFilterType.LOW_SHELF),
        HIGH_SHELF("HSC", EqualizerFilterType.HIGH_SHELF),
    }

    data class Parsed(val preampDb: Float, val filters: List<Filter>)

    /** The equalizer-ready result. [gains]/[frequencies]/[qs]/[types] are per-band and aligned,
     *  in ascending frequency order. [droppedFilters] counts filters beyond the band count;
     *  [shelvesAsPeaks] is always 0 from [map]. [preampDb] is the clamped preset preamp. */
    data class Mapped(
        val gains: List<Float>,
        val frequencies: List<Float>,
        val qs: List<Float>,
        val preampDb: Float,
        val droppedFilters: Int,
        val shelvesAsPeaks: Int,
        val types: List<EqualizerFilterType>,
    )

    /**
     * Parses an AutoEQ EqualizerAPO export. Returns null when there is no valid
     * filter. Skips any malformed, disabled or unsupported filter line.
     * Lines are trimmed and matched case-insensitively (`Preamp:` / `Filter`),
     * and tokens are case-insensitive.
     */
    fun parse(raw: String): Parsed? {
        var preamp = 0f
        val filters = mutableListOf<Filter>()
        for (line in raw.lines()) {
            val trimmed = line.trim()
            // Preamp is checked before filter lines, and a later Preamp line overwrites an earlier
            // one.
            val preampValue = parsePrefixedFloat("Preamp:", trimmed)
            if (preampValue != null) {
                preamp = preampValue
                continue
            }
            if (trimmed.lowercase().startsWith("filter")) {
                // filter N: ON TYPE Fc F Hz Gain G dB Q q  → 12 whitespace tokens.
                val parts = trimmed.split(Regex("\\s+"))
                // The unit tokens at indices 6 and 9 and the filter number are not checked. Tokens
                // after the twelfth are ignored, and OFF filters are skipped.
                if (parts.size >= 12 && parts[2].equals("ON", ignoreCase = true)) {
                    val kind = FilterKind.entries.firstOrNull { it.token.equals(parts[3], ignoreCase = true) } ?: continue
                    if (parts[4].equals("FC", ignoreCase = true)) {
                        val frequency = parts[5].toFloatOrNull() ?: continue
                        if (parts[7].equals("GAIN", ignoreCase = true)) {
                            val gain = parts[8].toFloatOrNull() ?: continue
                            if (parts[10].equals("Q", ignoreCase = true)) {
                                val q = parts[11].toFloatOrNull() ?: continue
                                filters.add(Filter(kind, frequency, gain, q))
                            }
                        }
                    }
                }
            }
        }
        /**
         * An export that has a preamp but no valid filter still returns null.
         */
        return if (filters.isEmpty()) null else Parsed(preamp, filters)
    }

    private fun parsePrefixedFloat(prefix: String, line: String): Float? {
        if (!line.lowercase().startsWith(prefix.lowercase())) return null
        // For example, "Preamp: -6.2 dB" yields -6.2. A Preamp line without a number is ignored
        // entirely.
        val value = line.substring(prefix.length).trim().split(Regex("\\s+")).firstOrNull()
        return value?.toFloatOrNull()
    }

    /**
     * Maps a parsed preset onto [bandCount] equalizer bands. The first [bandCount]
     * filters fill the bands in order, with gain clamped to ±[maxGainDb]; unused bands
     * keep [frequencies] (or the last of them, else 1000 Hz), [qDefault] and a flat
     * peaking filter. All bands are then sorted by frequency.
     */
    fun map(
        s: Parsed,
        bandCount: Int = 10,
        frequencies: List<Float> = EqualizerSettings.bandFrequencies.map { it.toFloat() },
        qDefault: Float = 1.41f,
        maxGainDb: Float = 12f,
    ): Mapped {
        // A bandCount of 0 drops every filter; a negative bandCount throws when the arrays are
        // built.
        val out = FloatArray(bandCount)
        val f = FloatArray(bandCount) {
            // For example, 12 bands with 10 frequencies repeat the tenth frequency on bands 11 and
            // 12. With no frequencies at all, every band uses 1000 Hz.
            if (it >= 0 && it < frequencies.size) frequencies[it] else frequencies.lastOrNull() ?: 1000f
        }
        val q = FloatArray(bandCount) { qDefault }
        val ty = Array(bandCount) { EqualizerFilterType.PEAKING }
        var placed = 0
        s.filters.forEach { filter ->
            if (placed >= bandCount) return@forEach
            // Only gain is clamped; frequency and Q are copied as parsed.
            out[placed] = filter.gainDb.coerceIn(-maxGainDb, maxGainDb)
            f[placed] = filter.frequency
            q[placed] = filter.q
            ty[placed] = filter.kind.bandType
            placed++
        }
        // Filters beyond the band count are dropped and counted.
        val overflow = (s.filters.size - bandCount).coerceAtLeast(0)
        // Preamp is reported separately, not as a band.
        // Bands are reported in ascending frequency order.
        val order = f.indices.sortedWith(compareBy { f[it] })
        // Every array uses one shared index permutation, so each band's gain, frequency, Q and
        // type stay aligned.
        fun FloatArray.reorder() = order.map { this[it] }
        fun Array<EqualizerFilterType>.reorder() = order.map { this[it] }
        val placements = Mapped(
            gains = out.reorder(), frequencies = f.reorder(), qs = q.reorder(), preampDb = s.preampDb.coerceIn(-maxGainDb, maxGainDb),
            droppedFilters = overflow, shelvesAsPeaks = 0,
            types = ty.reorder(),
        )
        return placements
    }
}
