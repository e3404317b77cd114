package app.renlevo.desktop.update

/**
 * Compares dot-separated numeric versions like `0.1.2`. Tolerant by
 * design: a malformed version makes "is this newer?" false rather than
 * throwing. Missing components compare as 0.
 */
object VersionComparator {
    /** `null` for anything that isn't a 1..6-part run of short numerics. */
    fun parseParts(raw: String): List<Long>? {
        val parts = raw.trim().split('.')
        // split never returns an empty list, so an empty string arrives as [""] and fails the part
        // check.
        if (parts.isEmpty() || parts.size > 6) return null
        return parts.map { part ->
            if (part.isEmpty() || part.length > 9 || part.any { it !in '0'..'9' }) return null
            part.toLong()
        }
    }

    /**
     * Null when either side is malformed; otherwise negative, zero or positive like compareTo.
     */
    fun compareVersions(a: String, b: String): Int? {
        val pa = parseParts(a) ?: return null
        val pb = parseParts(b) ?: return null
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            // "1.2" and "1.2.0" compare equal because the missing part counts as 0.
            val diff = pa.getOrElse(i) { 0L }.compareTo(pb.getOrElse(i) { 0L })
            if (diff != 0) return diff
        }
        return 0
    }

    fun isNewerThan(candidate: String, current: String): Boolean =
        (compareVersions(candidate, current) ?: 0) > 0
}
