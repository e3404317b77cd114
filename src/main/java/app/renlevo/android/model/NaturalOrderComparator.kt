package app.renlevo.android.model

/**
 * Case-insensitive natural ordering that keeps digit sequences together as
 * numbers. So `Mv. 8` sorts before `Mv. 10` (a plain lexicographic compare puts
 * `Mv. 10` first).
 *
 * Comparison walks both names: when both positions hold a digit run it compares
 * the runs as integers (leading zeros trimmed); otherwise it compares the two
 * characters case-insensitively. If the names converge on one being a prefix of
 * the other, the shorter sorts first, then a final case-sensitive compare
 * settles exact-tie-by-case so the order stays deterministic.
 */
object NaturalOrderComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareNatural(a, b)

    /** `compare` delegates here. */
    fun compareNatural(a: String, b: String): Int {
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            val ca = a[i]
            val cb = b[j]
            if (ca.isDigit() && cb.isDigit()) {
                var i2 = i
                while (i2 < a.length && a[i2].isDigit()) i2++
                var j2 = j
                while (j2 < b.length && b[j2].isDigit()) j2++
                val sa = a.substring(i, i2).trimStart('0')
                val sb = b.substring(j, j2).trimStart('0')
                // After trimming, a longer run is the larger number: "9" against "10" gives a
                // negative result.
                if (sa.length != sb.length) return sa.length - sb.length
                val c = sa.compareTo(sb)
                if (c != 0) return c
                // The two runs may differ in raw length ("007" and "7" are equal), so each index
                // jumps past its own run.
                i = i2
                j = j2
            } else {
                val c = ca.lowercaseChar().compareTo(cb.lowercaseChar())
                if (c != 0) return c
                i++
                j++
            }
        }
        // This also sorts "Mv. 1" before "Mv. 1a". Strings equal up to leading zeros fall through
        // to the case-sensitive compare too, so "07" sorts before "7".
        val remaining = (a.length - i) - (b.length - j)
        if (remaining != 0) return remaining
        // Equal under case-folding: tie-break case-sensitively for determinism.
        return a.compareTo(b)
    }
}
