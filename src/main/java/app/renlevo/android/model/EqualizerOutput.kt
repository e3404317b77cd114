package app.renlevo.android.model

import kotlinx.serialization.Serializable

/**
 * One audio output the EQ reports/selects.
 */
@Serializable
data class EqualizerOutput(val uid: String, val name: String, val portType: String) {

    /**
     * True when [other] names the same output: either the uids are equal, or
     * both the name and the port type are equal.
     */
    fun matches(other: EqualizerOutput): Boolean =
        uid == other.uid || (name == other.name && portType == other.portType)

    companion object {
        const val DESKTOP_PORT_TYPE = "libVLC"
        const val CAR_PORT_TYPE = "Car"

        /** Synthetic car output. */
        const val CAR_UID = "car"
        // Its port type differs from DESKTOP_PORT_TYPE, so matches() can pair CAR with a desktop
        // output only when that output's uid is "car".
        val CAR = EqualizerOutput(uid = CAR_UID, name = "Car", portType = CAR_PORT_TYPE)

        /**
         * Resolve the output the Equalizer is currently applied to, as a
         * desktop [EqualizerOutput]: [id] matched via [IdFilter] against the
         * listed [pairs] (id, name), else the synthetic `default:` row built
         * from [fallback].
         */
        fun resolveOutput(fallback: String?, id: String?, pairs: List<Pair<String, String>>): EqualizerOutput {
            val matchedId = IdFilter.matchIfPresent(id, pairs.map { it.first })
            // With duplicate ids, the first pair supplies the name.
            val pair = matchedId?.let { m -> pairs.firstOrNull { it.first == m } }
            return if (pair != null) {
                EqualizerOutput(pair.first, pair.second, DESKTOP_PORT_TYPE)
            } else {
                // Every fallback row shares this name and port type, so matches() treats any two
                // of them as the same output even when their uids differ.
                EqualizerOutput("default:${fallback ?: ""}", "System default", DESKTOP_PORT_TYPE)
            }
        }
    }
}
