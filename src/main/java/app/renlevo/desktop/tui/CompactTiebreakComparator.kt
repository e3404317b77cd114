package app.renlevo.desktop.tui

// Tiebreak: a non-compact choice ranks first (false < true)
class CompactTiebreakComparator(
    private val def: Comparator<Choice>,
) : Comparator<Choice> {
    override fun compare(
        a: Choice,
        b: Choice,
    ): Int {
        val c = def.compare(a, b)
        if (c != 0) {
            return c
        }
        // Only reached on a tie, and false sorts before true, so non-compact comes first.
        return a.compact.compareTo(b.compact)
    }
}
