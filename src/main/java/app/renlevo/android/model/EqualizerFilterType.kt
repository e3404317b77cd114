package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
enum class EqualizerFilterType(val token: String) {
    PEAKING("peaking"),
    LOW_SHELF("lowShelf"),
    HIGH_SHELF("highShelf");

    companion object {
        fun peakingList(count: Int = 10): List<EqualizerFilterType> = List(count.coerceAtLeast(0)) { PEAKING }

        fun fromToken(s: String): EqualizerFilterType? = entries.firstOrNull { it.token == s }

        /**
         * Parses per-band filter type [tokens], defaulting to
         * [count]×[PEAKING] whenever the tokens are absent, of the wrong
         * length, or contain an unknown token.
         */
        fun fromTokens(tokens: List<String>?, count: Int = 10): List<EqualizerFilterType> {
            if (tokens == null || tokens.size != count) return peakingList(count)
            // The inner return exits fromTokens itself, because map is inline, so a single unknown
            // token replaces the whole result with all-PEAKING.
            return tokens.map { fromToken(it.trim()) ?: return peakingList(count) }
        }
    }
}
