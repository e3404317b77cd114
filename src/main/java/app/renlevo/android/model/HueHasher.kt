package app.renlevo.android.model

/** Deterministic 0–360 hue per string via 32-bit FNV-1a, so a name always gets the same colour. */
object HueHasher {
    fun fnvHue(key: String): Float {
        var hash = 0x811c9dc5L
        // Lowercased first, so names that differ only in case share a hue.
        for (c in key.lowercase()) {
            // Masking after each multiply keeps the hash in 32 bits.
            hash = (hash xor c.code.toLong()) * 0x01000193L and 0xffffffffL
        }
        return (hash % 360L).toFloat()
    }

    /** Hue shifted by 28.8° from [fnvHue]. */
    fun offsetHue(key: String): Float = (fnvHue(key) + 28.8f) % 360f
}
